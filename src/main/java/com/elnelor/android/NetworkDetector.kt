/*
 * Tracks whether the data SIM reports a 5G NR non-standalone display type and whether the cellular
 * link counts as metered. start() first checks for API level R and READ_PHONE_STATE. It then binds
 * a TelephonyManager to the default data subscription, attaches the phone state listener and
 * registers a cellular-internet network callback. The listener stores the override network type
 * for is5g() and moves itself to a new manager when the active data subscription changes. The
 * network callback keeps isExpensive up to date, and stop() removes the listener and the callback.
 */
package com.elnelor.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.SubscriptionManager
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager
import android.util.Log

/**
 * The constructor context is used only to fetch the base TelephonyManager, while start() and
 * stop() take their own Context.
 */
class NetworkDetector(context: Context) {
    private val LOG_TAG = "NetworkDetector"

    /**
     * This stays false until the network callback fires. Afterwards it is false only while the
     * cellular capabilities include TEMPORARILY_NOT_METERED.
     */
    private var isExpensive: Boolean = false
    fun isExpensive() = isExpensive

    /**
     * startListeningPhoneState() attaches this listener to mDataTelephonyManager, never to the
     * base manager, so the events describe the data subscription.
     */
    private val mPhoneStateListener: PhoneStateListener = object : PhoneStateListener() {
        override fun onDisplayInfoChanged(telephonyDisplayInfo: TelephonyDisplayInfo) {
            val overrideNetworkType: Int = telephonyDisplayInfo.overrideNetworkType
            // The name is built only for the log line, and override types outside these five get
            // no name.
            var overrideNetworkTypeName = ""
            if (overrideNetworkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE) {
                overrideNetworkTypeName = "NONE"
            } else if (overrideNetworkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_CA) {
                overrideNetworkTypeName = "LTE-CA"
            } else if (overrideNetworkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_ADVANCED_PRO) {
                overrideNetworkTypeName = "LTE-ADV-PRO"
            } else if (overrideNetworkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA) {
                overrideNetworkTypeName = "NR-NSA"
            } else if (overrideNetworkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE) {
                overrideNetworkTypeName = "NR-NSA-MMWAVE"
            }
            Log.d(LOG_TAG, "onDisplayInfoChanged: overrideNetworkType=" + overrideNetworkTypeName)
            // The raw int is stored rather than the name, because is5g() compares it against the
            // NR NSA constants.
            mCurrentOverrideNetworkType = telephonyDisplayInfo.overrideNetworkType
        }

        override fun onActiveDataSubscriptionIdChanged(subId: Int) {
            // Repeated reports of the same id return here without re-registering. start() never
            // sets mCurrentSubId, so the first report of a valid id always rebinds the listener.
            if (mCurrentSubId == subId) {
                // 変化がないので終了
                return
            }
            Log.d(LOG_TAG, "onActiveDataSubscriptionIdChanged: subId=$subId")
            mCurrentSubId = subId

            // The listener must be removed from the old manager before createDataTelephonyManager
            // overwrites the field, or the old registration would stay live. If subId is INVALID,
            // the field becomes null and startListeningPhoneState does nothing, so listening
            // stops.
            stopListeningPhoneState()
            createDataTelephonyManager(subId)
            startListeningPhoneState()
        }
    }

    private var mCurrentOverrideNetworkType: Int = TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE
    /**
     * This records the subscription the listener was last moved to; it starts as INVALID until the
     * first subscription callback.
     */
    private var mCurrentSubId = SubscriptionManager.INVALID_SUBSCRIPTION_ID
    /**
     * This flag lets stop() tell whether start() reached registerNetworkCallback.
     */
    private var mIsNetworkCallbackRegistered = false

    private var mBaseTelephonyManager: TelephonyManager? = null
    private var mDataTelephonyManager: TelephonyManager? = null

    init {
        // The safe cast leaves this null if the service is missing. Every later
        // createDataTelephonyManager then yields null, and start() returns early.
        mBaseTelephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    }

    /**
     * ネットワーク関連取得を開始する
     * @param context コンテキスト
     */
    fun start(context: Context) {
        // 対応バージョンかチェック / 権限確認
        if (!is5gDetectionAvailable(context)) {
            return
        }

        // デフォルトの通信SIMを取得
        val subId = SubscriptionManager.getDefaultDataSubscriptionId()
        // With no default data SIM, the id is INVALID and the manager stays null, so start()
        // registers nothing.
        createDataTelephonyManager(subId)   // データ通信に使用しているSIMのtelephonyManager取得
        if (null == mDataTelephonyManager) {
            // データ通信用のtelephonyManagerが取得できない場合
            return
        }

        // 通信状態の取得開始
        startListeningPhoneState()

        // ネットワーク状態の変化時の通知設定
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // The flag is set only when a ConnectivityManager was obtained and the callback was
        // actually registered.
        cm?.let {
            val builder = NetworkRequest.Builder()
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            cm.registerNetworkCallback(builder.build(), mNetworkCallback)
            mIsNetworkCallbackRegistered = true
        }
    }

    /**
     * ネットワーク関連取得を停止する
     * @param context コンテキスト
     */
    fun stop(context: Context) {
        // 対応バージョンかチェック / 権限確認
        if (!is5gDetectionAvailable(context)) {
            return
        }

        // 通信状態の取得停止
        stopListeningPhoneState()

        // ネットワーク状態取得を解除
        // Only a callback that start() registered is unregistered; unregistering another throws.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        cm?.let {
            if (mIsNetworkCallbackRegistered) cm.unregisterNetworkCallback(mNetworkCallback)
            // Resetting the flag means a second stop() does not unregister again.
            mIsNetworkCallbackRegistered = false
        }
    }

    //region 取得されたネットワークデータの参照API群
    /**
     * 5Gネットワークに接続しているか
     * @return true=接続中、false=未接続
     */
    fun is5g(): Boolean {
        // Only the NR NSA types count as 5G, so LTE-CA and LTE-ADV-PRO give false. Before the
        // first display-info callback the value stays at its initial NONE, so this returns
        // false.
        return mCurrentOverrideNetworkType ==
                TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA ||
                mCurrentOverrideNetworkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE
    }

    /**
     * KDDIネットワークに接続しているか
     * @return true=KDDIネットワーク / false=それ以外
     */
    fun isKddi(): Boolean {
        // The manager is null when start() never got past its checks or the subscription id was
        // invalid.
        if (null == mDataTelephonyManager) {
            return false
        }
        // getNetworkOperator returns the MCC+MNC string, and each entry is compared by exact
        // string equality. For example, "44051" matches the second entry, while a shorter or
        // longer string matches none.
        for (networkOperator in KDDI_NETWORK_OPERATOR_ARRAY) {
            if (mDataTelephonyManager!!.getNetworkOperator() == networkOperator) {
                return true
            }
        }
        return false
    }
    //endregion

    //region プライベートメソッド
    //###############################################################################
    /**
     * 動作可能な環境か
     * @return true=動作する / false=動作しない
     */
    fun is5gDetectionAvailable(context: Context): Boolean {
        // 対応バージョンかチェック
        val supportedVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        // READ_PHONE_STATEが付与されているかチェック
        val permission =
            PackageManager.PERMISSION_GRANTED == context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
        // Both conditions must hold, so a granted permission below API R still gives false.
        return supportedVersion && permission
    }

    /**
     * The field is always overwritten, even with null, so a stale manager for an earlier
     * subscription is never kept.
     */
    private fun createDataTelephonyManager(subId: Int) {
        var newTelephonyManager: TelephonyManager? = null
        if (SubscriptionManager.INVALID_SUBSCRIPTION_ID != subId) {
            if (null != mBaseTelephonyManager) {
                newTelephonyManager = mBaseTelephonyManager!!.createForSubscriptionId(subId)
            }
        }
        mDataTelephonyManager = newTelephonyManager
    }

    /**
     * 通信状態の取得を開始する
     */
    private fun startListeningPhoneState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (null != mDataTelephonyManager) {
                val updateEvent = PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED or
                        PhoneStateListener.LISTEN_ACTIVE_DATA_SUBSCRIPTION_ID_CHANGE
                // Calling listen again with the same listener replaces its previous event mask on
                // that manager.
                mDataTelephonyManager!!.listen(mPhoneStateListener, updateEvent)
            }
        }
    }

    /**
     * 通信状態の取得を停止する
     */
    private fun stopListeningPhoneState() {
        if (null != mDataTelephonyManager) {
            // LISTEN_NONE detaches the listener from this manager only; it does not clear the
            // field.
            mDataTelephonyManager!!.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE)
        }
    }

    companion object {
        /**
         * isKddi() compares the operator against these entries, and since this is a public var,
         * callers can replace the list.
         */
        var KDDI_NETWORK_OPERATOR_ARRAY: Array<String> = arrayOf("44050", "44051")
    }
    //endregion

    //ネットワーク変化のコールバック
    private val mNetworkCallback: ConnectivityManager.NetworkCallback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                // The request already filters for cellular, and this check keeps capability
                // updates for any other transport from touching isExpensive.
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    // For example, cellular capabilities that include TEMPORARILY_NOT_METERED on
                    // API R or later give false, and any other cellular capabilities give true.
                    isExpensive =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_TEMPORARILY_NOT_METERED)
                        ) false else true
                }
            }

            override fun onAvailable(network: Network) {
                // A network counts as metered from the moment it becomes available until
                // onCapabilitiesChanged says otherwise.
                isExpensive = true
            }

            override fun onLost(network: Network) {
                // Losing the network resets the flag to true, so a lost unmetered network does not
                // leave it false.
                isExpensive = true
            }
        }

}
