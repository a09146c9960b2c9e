/*
 * Bridges a Flutter UI to native Android features through method channels set up when the engine
 * is configured: Bluetooth permission checks, a set of lock device objects, crash log collection,
 * the back camera's torch, and Stripe payment steps. Every channel handler launches a coroutine on
 * the main dispatcher and answers through the Flutter result object. The two Stripe payment calls
 * do not answer at once. Each stores a callback in a field, and onResume or onActivityResult later
 * invokes that callback and clears it. The lock objects and the bound camera are local variables
 * captured by the handler lambdas, so other methods of the activity cannot reach them.
 */
package com.example.butterfly

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.annotation.NonNull
import androidx.annotation.Nullable
import androidx.annotation.RequiresApi
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.stripe.android.PaymentConfiguration
import com.stripe.android.Stripe
import com.stripe.android.getPaymentIntentResult
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.File
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.ble.lock.BleHelper
import app.ble.lock.BleLockDevice
import app.ble.lock.CameraPreviewFactory
import app.ble.lock.CameraViewFactory
import app.ble.lock.CrashReportHandler
import app.ble.lock.Dlkho5LockDevice
import app.ble.lock.GeolocationHandler
import app.ble.lock.LianluLockDevice
import app.ble.lock.LockDevice
import app.ble.lock.LockDevice2
import app.ble.lock.Omni3gLockDevice
import app.ble.lock.PairingLockDevice
import app.ble.lock.ReviewRequestHandler
import app.ble.lock.SentinelLockDevice
import app.ble.lock.SobeleLockDevice
import app.ble.lock.TongyongLockDevice

/**
 * The payment callbacks and the Stripe client are fields because their replies arrive through
 * activity callbacks, not through the channel handlers.
 */
class MainActivity : FlutterActivity() {
    /**
     * Assigned in configureFlutterEngine. onRequestPermissionsResult forwards every permission
     * result to it, so it must be assigned before any permission answer arrives.
     */
    private lateinit var nativeGeolocation: GeolocationHandler
    /**
     * Assigned only by startNextAction. onActivityResult checks isInitialized first, so activity
     * results that arrive before any next-action call are ignored.
     */
    private lateinit var stripe: Stripe

    @RequiresApi(Build.VERSION_CODES.O)
    override fun configureFlutterEngine(@NonNull flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        // There is one nullable slot per lock kind, filled only by the matching Init call. A
        // second Init replaces the object, and this code does not disconnect the old one.
        var tongyongLock: TongyongLockDevice? = null;
        var sobeleLock: SobeleLockDevice? = null;
        var lianluLock: LianluLockDevice? = null;
        var omni3gLock: Omni3gLockDevice? = null;
        var dlkho3Lock: BleLockDevice? = null;
        var dlkuo4Lock: LockDevice? = null;
        var dlkho5Lock: Dlkho5LockDevice? = null;
        var dlkuo6Lock: LockDevice2? = null;
        var sentinelLock: SentinelLockDevice? = null;
        var pairingLock: PairingLockDevice? = null;

        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        val thisActivity = this;
        // Stays null until the provider listener below binds the camera. Until then
        // toggleFlashlight finds no torch state and does nothing.
        var camera: Camera? = null;

        // The view type strings must match the names the Dart side uses when it creates these
        // platform views.
        flutterEngine.platformViewsController
                .registry
                .registerViewFactory(
                        "EndTripNativeCameraAndroid",
                        CameraViewFactory(flutterEngine, this)
                )

        // Register the CameraPreviewFactory
        flutterEngine.platformViewsController
                .registry
                .registerViewFactory(
                        "ScannerCameraNativeAndroid",
                        CameraPreviewFactory(flutterEngine, this)
                )

        // Bind the back camera so the flashlight can be toggled later
        cameraProviderFuture.addListener({
            // get() does not block here, because the listener runs only after the future has
            // completed, on the main executor passed below.
            val cameraProvider = cameraProviderFuture.get()
            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            try {
                // unbindAll releases earlier bindings on this provider. The back camera is then
                // bound to the activity lifecycle with no use cases, which still gives access to
                // its camera control and torch.
                cameraProvider.unbindAll()
                camera = cameraProvider.bindToLifecycle(thisActivity, cameraSelector)
            } catch (exc: Exception) {
                Log.e("use case binding error", "Use case binding failed", exc)
            }
        } , ContextCompat.getMainExecutor(this))

        // Answers three permission and adapter queries. Which permissions are checked depends on
        // the Android version.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.dropmobility/ble_permissions").setMethodCallHandler {
                call: MethodCall,
                result: MethodChannel.Result
            ->
            GlobalScope.launch(Dispatchers.Main) {
                when (call.method) {
                    "@method/requestBLEPermissions" -> {
                        // Below API 31 (S), BLE scanning is covered by fine location, so a device
                        // on API 30 checks that one permission. From API 31 on, the two Bluetooth
                        // permissions are checked instead.
                        val perms = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
                        } else {
                            listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
                        }
                        // Only permissions not yet granted are requested, so no dialog is shown
                        // when all of them are already granted.
                        val missing = perms.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
                        if (missing.isNotEmpty()) {
                            // Request code 9999 comes back through onRequestPermissionsResult,
                            // which passes it on to the geolocation handler.
                            requestPermissions(missing.toTypedArray(), 9999)
                        }
                        // The reply is true as soon as the request has started. The user's answer
                        // is not awaited, so isBLEGranted is the way to learn it.
                        result.success(true)
                    }
                    "@method/isBLEOn" -> {
                        // getDefaultAdapter returns null on devices without Bluetooth, and that
                        // case maps to false instead of an exception.
                        val adapter = BluetoothAdapter.getDefaultAdapter()
                        result.success(adapter != null && adapter.isEnabled)
                    }
                    "@method/isBLEGranted" -> {
                        val perms = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
                        } else {
                            listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
                        }
                        val missing = perms.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
                        // True only when the filtered list is empty, that is, when every
                        // permission for this API level is already granted.
                        result.success(missing.isEmpty())
                    }
                    else -> { }
                }
            }
        }

        // Each lock kind has its own method-name prefix on this one channel. An Init call creates
        // the object, and later calls with the same prefix forward to it.
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.dropmobility/bluetooth_method_channel")

        // Calls on a lock that was not initialised answer with null
        channel.setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            GlobalScope.launch(Dispatchers.Main) {
                when (call.method) {
                    "tongyongInit" -> {
                        // The reply is sent before the object is constructed. The constructor then
                        // runs on the main thread inside this coroutine.
                        result.success(true)
                        tongyongLock = TongyongLockDevice()
                    }
                    "tongyongConnect" -> {
                        // call.arguments is cast to String, so the Dart side must pass a single
                        // string for this call.
                        result.success(tongyongLock?.connect(call.arguments as String))
                    }
                    "tongyongDisconnect" -> {
                        result.success(tongyongLock?.disconnect())
                    }
                    "tongyongIsLocked" -> {
                        result.success(tongyongLock?.isLocked(call.arguments as String))
                    }
                    "tongyongReset" -> {
                        result.success(tongyongLock?.reset(call.arguments as String))
                    }
                    "tongyongUnlock" -> {
                        result.success(tongyongLock?.unlock(call.arguments as String))
                    }
                    "tongyongBeep" -> {
                        result.success(tongyongLock?.beep(call.arguments as String))
                    }
                    "tongyongCheckStatus" -> {
                        result.success(tongyongLock?.checkStatus(call.arguments as String))
                    }
                    "sobeleInit" -> {
                        result.success(true)
                        sobeleLock = SobeleLockDevice()
                    }
                    "sobeleConnect" -> {
                        result.success(sobeleLock?.connect(call.arguments as String))
                    }
                    "pairingSobeleConnect" -> {
                        // Calls search on the Sobele object instead of connect, and passes no
                        // argument.
                        result.success(sobeleLock?.search())
                    }
                    "sobeleDisconnect" -> {
                        result.success(sobeleLock?.disconnect())
                    }
                    "sobeleIsLocked" -> {
                        result.success(sobeleLock?.isLocked(call.arguments as String))
                    }
                    "sobeleUnlock" -> {
                        result.success(sobeleLock?.unlock(call.arguments as String))
                    }
                    "sobeleCheckStatus" -> {
                        result.success(sobeleLock?.checkStatus(call.arguments as String))
                    }
                    "lianluInit" -> {
                        result.success(true)
                        lianluLock = LianluLockDevice()
                    }
                    "lianluConnect" -> {
                        result.success(lianluLock?.connect(call.arguments as String))
                    }
                    "lianluDisconnect" -> {
                        result.success(lianluLock?.disconnect())
                    }
                    "lianluIsLocked" -> {
                        result.success(lianluLock?.isLocked(call.arguments as String))
                    }
                    "lianluUnlock" -> {
                        result.success(lianluLock?.unlock(call.arguments as String))
                    }
                    "lianluCheckStatus" -> {
                        result.success(lianluLock?.checkStatus(call.arguments as String))
                    }
                    "omni3gInit" -> {
                        result.success(true)
                        omni3gLock = Omni3gLockDevice()
                    }
                    "omni3gConnect" -> {
                        result.success(omni3gLock?.connect(call.arguments as String))
                    }
                    "omni3gDisconnect" -> {
                        result.success(omni3gLock?.disconnect())
                    }
                    "omni3gIsLocked" -> {
                        // For the Omni3g, dlkho3, dlkuo4, dlkho5, dlkuo6 and sentinel locks, only
                        // Connect passes the string from Dart; every other call takes no argument.
                        result.success(omni3gLock?.isLocked())
                    }
                    "omni3gUnlock" -> {
                        result.success(omni3gLock?.unlock())
                    }
                    "omni3gCheckStatus" -> {
                        result.success(omni3gLock?.checkStatus())
                    }
                    "dlkho3Init" -> {
                        result.success(true)
                        dlkho3Lock = BleLockDevice()
                    }
                    "dlkho3Connect" -> {
                        result.success(dlkho3Lock?.connect(call.arguments as String))
                    }
                    "dlkho3Disconnect" -> {
                        result.success(dlkho3Lock?.disconnect())
                    }
                    "dlkho3IsLocked" -> {
                        result.success(dlkho3Lock?.isLocked())
                    }
                    "dlkho3Reset" -> {
                        result.success(dlkho3Lock?.reset())
                    }
                    "dlkho3Unlock" -> {
                        result.success(dlkho3Lock?.unlock())
                    }
                    "dlkho3CheckStatus" -> {
                        result.success(dlkho3Lock?.checkStatus())
                    }
                    "dlkho3GetImei" -> {
                        result.success(dlkho3Lock?.getImei())
                    }
                    "dlkuo4Init" -> {
                        result.success(true)
                        dlkuo4Lock = LockDevice()
                    }
                    "dlkuo4Connect" -> {
                        result.success(dlkuo4Lock?.connect(call.arguments as String))
                    }
                    "dlkuo4Disconnect" -> {
                        result.success(dlkuo4Lock?.disconnect())
                    }
                    "dlkuo4IsLocked" -> {
                        result.success(dlkuo4Lock?.isLocked())
                    }
                    "dlkuo4Unlock" -> {
                        result.success(dlkuo4Lock?.unlock())
                    }
                    "dlkuo4CheckStatus" -> {
                        result.success(dlkuo4Lock?.checkStatus())
                    }
                    "dlkuo4GetImei" -> {
                        result.success(dlkuo4Lock?.getImei())
                    }
                    "dlkho5Init" -> {
                        result.success(true)
                        dlkho5Lock = Dlkho5LockDevice()
                    }
                    "dlkho5Connect" -> {
                        result.success(dlkho5Lock?.connect(call.arguments as String))
                    }
                    "dlkho5Disconnect" -> {
                        result.success(dlkho5Lock?.disconnect())
                    }
                    "dlkho5IsLocked" -> {
                        result.success(dlkho5Lock?.isLocked())
                    }
                    "dlkho5Reset" -> {
                        result.success(dlkho5Lock?.reset())
                    }
                    "dlkho5Unlock" -> {
                        result.success(dlkho5Lock?.unlock())
                    }
                    "dlkho5CheckStatus" -> {
                        result.success(dlkho5Lock?.checkStatus())
                    }
                    "dlkho5GetImei" -> {
                        result.success(dlkho5Lock?.getImei())
                    }
                    "dlkuo6Init" -> {
                        result.success(true)
                        dlkuo6Lock = LockDevice2()
                    }
                    "dlkuo6Connect" -> {
                        result.success(dlkuo6Lock?.connect(call.arguments as String))
                    }
                    "dlkuo6Disconnect" -> {
                        result.success(dlkuo6Lock?.disconnect())
                    }
                    "dlkuo6IsLocked" -> {
                        result.success(dlkuo6Lock?.isLocked())
                    }
                    "dlkuo6Unlock" -> {
                        result.success(dlkuo6Lock?.unlock())
                    }
                    "dlkuo6CheckStatus" -> {
                        result.success(dlkuo6Lock?.checkStatus())
                    }
                    "dlkuo6GetImei" -> {
                        result.success(dlkuo6Lock?.getImei())
                    }
                    "sentinelInit" -> {
                        result.success(true)
                        sentinelLock = SentinelLockDevice()
                    }
                    "pairingLockInit" -> {
                        result.success(true)
                        pairingLock = PairingLockDevice()
                    }
                    "sentinelConnect" -> {
                        result.success(sentinelLock?.connect(call.arguments as String))
                    }
                    "sentinelDisconnect" -> {
                        result.success(sentinelLock?.disconnect())
                    }
                    "sentinelIsLocked" -> {
                        result.success(sentinelLock?.isLocked())
                    }
                    "sentinelReset" -> {
                        result.success(sentinelLock?.reset())
                    }
                    "sentinelUnlock" -> {
                        result.success(sentinelLock?.unlock())
                    }
                    "sentinelUnlockCable" -> {
                        result.success(sentinelLock?.unlockCable())
                    }
                    "sentinelBeep" -> {
                        result.success(sentinelLock?.beep())
                    }
                    "sentinelCheckStatus" -> {
                        result.success(sentinelLock?.checkStatus())
                    }
                    "pairingLockConnect" -> {
                        // The pairing lock calls map differently: Connect maps to search, Discover
                        // to initSession, and Command forwards its string argument to sendCommand.
                        result.success(pairingLock?.search())
                    }
                    "pairingLockDisconnect" -> {
                        result.success(pairingLock?.disconnect())
                    }
                    "pairingLockDiscover" -> {
                        result.success(pairingLock?.initSession())
                    }
                    "pairingLockCommand" -> {
                        result.success(pairingLock?.sendCommand(call.arguments as String))
                    }
                }
            }
        }

        // Returns stored crash reports as a map from a timestamp in epoch milliseconds to the
        // report text.
        val crashLogChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.dropmobility/DropMobilityNativeCrashLogger")

        crashLogChannel.setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            GlobalScope.launch(Dispatchers.Main) {
                when (call.method) {
                    "@method/getCrashLogs" -> {
                        // Reading deletes each file it parses, so a second call returns only
                        // reports written since the first.
                        val crashLogs = getCrashLogs(thisActivity)
                        result.success(crashLogs)
                    }
                }
            }
        }

        // Obtains the camera provider again and rebinds the back camera so it can switch the torch
        // off.
        fun turnFlashlightOff(activity: MainActivity) {
            val cameraProviderFuture = ProcessCameraProvider.getInstance(activity)

            // The binding runs on the main executor once the provider is ready, so this function
            // returns before the torch changes.
            cameraProviderFuture.addListener({
                fun bindPreview(cameraProvider : ProcessCameraProvider, activity : MainActivity) {
                  val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

                  try {
                      cameraProvider.unbindAll()

                      // Unbinding and binding again makes sure a camera is bound before
                      // enableTorch is called, even if the first binding in configureFlutterEngine
                      // failed.
                      val camera = cameraProvider.bindToLifecycle(
                          activity,
                          cameraSelector
                      )

                      // enableTorch(false) is requested whatever the current torch state is.
                      camera?.cameraControl?.enableTorch(false)

                  } catch(exc: Exception) {
                      Log.e("use case binding error", "Use case binding failed", exc)
                  }

                }

                bindPreview(cameraProviderFuture.get(), activity)

            }, ContextCompat.getMainExecutor(activity))
        }

        // Flips the torch based on its current state: OFF becomes ON, and ON becomes OFF.
        fun toggleFlashlight() {
            val cameraControl = camera?.cameraControl
            // The value is null while camera is null or before the camera reports a state. The
            // when below has no branch for null, so nothing happens then.
            val torchState = camera?.cameraInfo?.torchState?.value

            when (torchState) {
                TorchState.OFF -> cameraControl?.enableTorch(true)
                TorchState.ON -> cameraControl?.enableTorch(false)
            }
        }

        // Stores the publishable key in the library's PaymentConfiguration, which startNextAction
        // reads back, so this must run first. The !! throws if the key is null.
        fun initPaymentConfig(@Nullable stripePKey: String?) {
           PaymentConfiguration.init(thisActivity, stripePKey!!);
        }

        fun startNextAction(activity: FlutterActivity, clientSecret: String, connectedAccountId: String) {
            // Reads back the key stored by initPaymentConfig.
            val stripeKey = PaymentConfiguration.getInstance(activity.applicationContext).publishableKey;
            // A new client is built on every call and kept in the field, so onActivityResult can
            // recognise and decode the result for the same connected account.
            stripe = Stripe(
                    activity.applicationContext,
                    stripeKey,
                    connectedAccountId,
                    false
            )
            // The outcome of this next action comes back through onActivityResult, where the
            // stored outcomeHandler answers the waiting Dart call.
            stripe.handleNextActionForPayment(activity, clientSecret)
        }

        // Starts DrewActivity with the setup intent secret as an extra. The channel reply is sent
        // later, from onResume, when this activity returns to the front.
        fun openAddPaymentMethodSheet(setupIntentSecret: String?) {
            val i = Intent(thisActivity, DrewActivity::class.java)

            var extras = Bundle()
            // The key "setupIntentSecret" must match the key the started activity reads. A null
            // secret is stored as null.
            extras.putString("setupIntentSecret", setupIntentSecret);
            i.putExtras(extras)

            startActivity(i);
        }

        // Kept in a field because permission results are forwarded to it later.
        nativeGeolocation = GeolocationHandler(flutterEngine, this)

        // No reference is kept. The object is only constructed with the engine and this activity.
        ReviewRequestHandler(flutterEngine, this)

        // Both flashlight commands reply null right after starting the torch change, without
        // waiting for it to finish.
        val flashlightChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.dropmobility/android_flashlight")

        flashlightChannel.setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            GlobalScope.launch(Dispatchers.Main) {
                when (call.method) {
                    "@method/toggle_flashlight" -> {
                        toggleFlashlight();
                        result.success(null)
                    }
                    "@method/turn_flashlight_off" -> {
                        Log.d("global turn torch off", "turning torch off")
                        // Passes the activity explicitly because turnFlashlightOff binds the
                        // camera to that lifecycle owner.
                        turnFlashlightOff(thisActivity)
                        result.success(null)
                    }
                }
            }
        }

        // The init call replies at once. The two payment calls keep the result object inside a
        // stored callback and reply only on a later onResume or onActivityResult.
        val channelStripe = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.dropmobility/stripe_native")

        channelStripe.setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            GlobalScope.launch(Dispatchers.Main) {
                when (call.method) {
                    "@method/init_payment_config" -> {
                        // The key is read from a map argument, and a missing key throws at !!
                        // before any reply.
                        val stripePKey = call.argument<String>("stripePKey")
                        initPaymentConfig(stripePKey!!);
                        // The reply is a fixed string that the Dart side can compare against.
                        result.success("initialized_stripe_sdk_payment_config")
                    }
                    "@method/open_add_payment_method" -> {
                        // The handler is stored before the sheet opens so that onResume finds it
                        // on return. It replies with whatever result BleHelper holds, then clears
                        // it so a later call cannot read a stale value.
                        setAddPaymentCompleteHandler { result.success(BleHelper.addPaymentResult); BleHelper.addPaymentResult = null; }
                        // The secret may be null and is passed on as is.
                        val setupIntentSecret = call.argument<String>("secret")
                        openAddPaymentMethodSheet(setupIntentSecret);
                    }
                    "@method/stripe_sdk_handle_next_action" -> {
                        // Stored before the next action starts, so onActivityResult can find it. A
                        // later call replaces the stored handler.
                        setOutcomeHandler { outcome -> result.success(outcome) }

                        val paymentIntentSecret = call.argument<String>("payment_intent_client_secret")
                        val connectedAccountId = call.argument<String>("connected_account_id")

                        // Both arguments are required, and !! throws if either is missing. In that
                        // case the handler set above stays stored.
                        startNextAction(thisActivity, paymentIntentSecret!!, connectedAccountId!!);
                    }
                }
            }
        }
    }

    /**
     * Set by the add-payment-method call and consumed once in onResume.
     */
    private var addPaymentCompleteHandler: (() -> Unit)? = null
    /**
     * Set by the next-action call and consumed once in onActivityResult, where it receives the
     * outcome name as a string.
     */
    private var outcomeHandler: ((String) -> Unit)? = null

    /**
     * Passing null clears the handler. Both setters are called only from the Stripe channel
     * handler.
     */
    fun setAddPaymentCompleteHandler(handler: (() -> Unit)?) {
         addPaymentCompleteHandler = handler;
    }
    fun setOutcomeHandler(handler: ((String) -> Unit)?) {
         outcomeHandler = handler;
    }

    /**
     * Acts only on payment results, and only when a next action has set stripe and a handler is
     * waiting.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("main_activity_on_result", "Main Activity On Result");

        // isPaymentResult matches the request code and data against the client's payment flow.
        // Other activity results pass through without effect here.
        if (::stripe.isInitialized && stripe.isPaymentResult(requestCode, data) == true) {
            // handle payment result
            outcomeHandler?.let {
                // The lookup is a suspend call, so it runs in a coroutine tied to the activity
                // lifecycle.
                lifecycleScope.launch {
                    val paymentResult = runCatching {
                        // A null data intent throws at !! inside runCatching, so that case ends as
                        // the "failed" outcome.
                        stripe.getPaymentIntentResult(requestCode, data!!)
                    }

                    // A failed lookup reports "failed"; a successful one must carry an outcome
                    val outcome = if (paymentResult.exceptionOrNull() == null) {
                        paymentResult.getOrNull()?.let { intentResult -> BleHelper.outcomeName(intentResult.outcome) }
                            ?: throw IllegalStateException("Outcome is null")
                    } else {
                        "failed"
                    }

                    // The captured handler is invoked rather than the field, so the outcome
                    // reaches the Dart call that was waiting when the result arrived.
                    it.invoke(outcome);
                    // Cleared after use, so a later payment result with no pending call is not
                    // sent to a result that has already been answered.
                    outcomeHandler = null;
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        // Replaces the default uncaught exception handler for every thread of the process, once
        // super.onCreate has returned. The handler receives this activity.
        Thread.setDefaultUncaughtExceptionHandler(CrashReportHandler(this))
    }

    /**
     * Collects reports from the app's private "Crash_Reports" directory. Each map key comes from
     * the file name, not from the file's modification time.
     */
    private fun getCrashLogs(context: ContextWrapper): Map<Long, String> {
        // getDir creates the directory if it is missing.
        val crashReportDirectory = context.applicationContext.getDir("Crash_Reports", MODE_PRIVATE)
        val crashLogs = mutableMapOf<Long, String>()

        // Only regular files with the exact, case-sensitive extension STACKTRACE are read. A file
        // is deleted only after it has been read and its name parsed, so unreadable or misnamed
        // files stay. Reports with the same timestamp collapse into one entry, and the later one
        // wins. If listFiles returns null, the map stays empty.
        crashReportDirectory?.listFiles()
                ?.filter { it.isFile && it.extension == "STACKTRACE" }
                ?.mapNotNull { readCrashReport(it)?.also { _ -> it.delete() } }
                ?.forEach { crashLogs[it.second] = it.first }

        return crashLogs
    }

    /**
     * Returns null on any failure, whether reading the text or parsing the name. getCrashLogs then
     * skips the file and leaves it in place.
     */
    private fun readCrashReport(file: File): Pair<String, Long>? {
        return try {
            // The name without its extension must hold year, month, day, hour, minute, second and
            // millisecond separated by underscores. Parsing uses the default time zone and locale
            // and yields epoch milliseconds.
            Pair<String, Long>(file.readText(), SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS").parse(file.nameWithoutExtension).time)
        } catch (e: Exception) {
            null
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Forwards every result whatever its request code, including 9999 from the BLE permission
        // request.
        nativeGeolocation.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()

        Log.d("main_on_resume", "Main Activity Resumed");

        // Any resume while a handler is stored invokes it. The add-payment reply is therefore sent
        // on the first return to this activity after the sheet opens.
        if (addPaymentCompleteHandler != null) {
            Log.d("invoking_handler", "invoking add payment complete handler");
            addPaymentCompleteHandler?.let {
                it.invoke();
                // Cleared right after the call, so the reply is sent only once. A Flutter result
                // must not be answered twice.
                addPaymentCompleteHandler = null;
            }
        }


    }
}
