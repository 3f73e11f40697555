/*
 * Routes the "pns_auth" method channel to a single EvdaLixManager and hands that manager the event
 * sink from the "pns_auth/event" stream. The fields activity, sdk and eventSink are shared across
 * the lifecycle callbacks. initSdk must come first and needs an attached activity. Until then,
 * accelerate, login, checkEnvAvailable and getCarrierName answer NOT_INIT, while quitPage,
 * hideLoading and getSdkVersion answer with null. The manager is disposed and dropped when the
 * plugin leaves the engine or the activity. A configuration change only swaps the activity and
 * keeps the manager.
 */
package evdalix;

import android.app.Activity;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.Map;

/**
 * Bridges the "pns_auth" method channel and the "pns_auth/event" stream to one EvdaLixManager.
 */
public class EvdaLixPlugin implements FlutterPlugin, MethodCallHandler, EventChannel.StreamHandler, ActivityAware {

  public MethodChannel methodChannel;
  public EventChannel eventChannel;
  public EventChannel.EventSink eventSink;
  /**
   * Null between onDetachedFromActivityForConfigChanges and the reattach, so an initSdk call in
   * that window gets NO_ACTIVITY.
   */
  public Activity activity;
  public EvdaLixManager sdk;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "pns_auth");
    methodChannel.setMethodCallHandler(this);

    eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "pns_auth/event");
    eventChannel.setStreamHandler(this);
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    switch (call.method) {
      case "initSdk": {
        if (activity == null) {
          result.error("NO_ACTIVITY", "Activity not available", null);
          return;
        }
        // The Dart arguments arrive as a map and are handed to the manager unchanged; the cast is
        // unchecked.
        Map<String, Object> params = (Map<String, Object>) call.arguments;
        // Each initSdk call builds a new manager that replaces any earlier one, which is disposed.
        // The sink may still be null here; onListen passes it along later.
        if (sdk != null) sdk.dispose();
        sdk = new EvdaLixManager(activity, eventSink);
        sdk.initSdk(params, result);
        break;
      }
      case "accelerate": {
        if (sdk == null) {
          result.error("NOT_INIT", "请先调用 initSdk", null);
          return;
        }
        // A missing "timeout" argument falls back to 5000. The value is passed to the manager as
        // it stands.
        int timeout = call.argument("timeout") != null ? (int) call.argument("timeout") : 5000;
        sdk.preLogin(timeout);
        // The result is answered as soon as preLogin returns, so the Dart future completes then.
        result.success(null);
        break;
      }
      case "login": {
        if (sdk == null) {
          result.error("NOT_INIT", "请先调用 initSdk", null);
          return;
        }
        int timeout = call.argument("timeout") != null ? (int) call.argument("timeout") : 5000;
        sdk.login(timeout);
        result.success(null);
        break;
      }
      case "quitPage": {
        // Succeeds with null even without a manager, so closing the page is harmless before init
        // or after dispose.
        if (sdk != null) sdk.quitLoginPage();
        result.success(null);
        break;
      }
      case "checkEnvAvailable": {
        if (sdk == null) {
          result.error("NOT_INIT", "请先调用 initSdk", null);
          return;
        }
        sdk.checkEnvironment();
        result.success(null);
        break;
      }
      case "getCarrierName": {
        if (sdk == null) {
          result.error("NOT_INIT", "请先调用 initSdk", null);
          return;
        }
        result.success(sdk.getCarrierName());
        break;
      }
      case "hideLoading": {
        if (sdk != null) sdk.hideLoading();
        result.success(null);
        break;
      }
      case "getSdkVersion": {
        // Returns null rather than an error when no manager exists.
        result.success(sdk != null ? sdk.getSdkVersion() : null);
        break;
      }
      default:
        result.notImplemented();
        break;
    }
  }

  @Override
  public void onListen(Object arguments, EventChannel.EventSink events) {
    // A stream opened after initSdk reaches the current manager here. A stream opened before
    // initSdk is already held in eventSink and goes to the constructor.
    eventSink = events;
    if (sdk != null) {
      sdk.setEventSink(eventSink);
    }
  }

  @Override
  public void onCancel(Object arguments) {
    // Only the plugin's copy is cleared, so a later initSdk builds its manager with a null sink
    // until the stream is listened to again.
    eventSink = null;
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // Unregistering both handlers stops calls to this instance once the engine has let go of it.
    methodChannel.setMethodCallHandler(null);
    eventChannel.setStreamHandler(null);
    if (sdk != null) {
      sdk.dispose();
      sdk = null;
    }
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivity() {
    // Leaving the activity for good disposes the manager. Dart must call initSdk again before the
    // NOT_INIT methods work.
    activity = null;
    if (sdk != null) {
      sdk.dispose();
      sdk = null;
    }
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    activity = binding.getActivity();
    // The manager kept through the change works on the new activity from here on.
    if (sdk != null) sdk.setHostActivity(activity);
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    // The manager is kept here on purpose; onReattachedToActivityForConfigChanges hands it the new
    // activity.
    activity = null;
  }
}
