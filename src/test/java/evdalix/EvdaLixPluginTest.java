/*
 * Tests EvdaLixPlugin over the method channel "pns_auth" and the event channel "pns_auth/event"
 * through the Flutter helper, which records every message sent to Dart in toDart. setUp fakes a
 * ready SIM with mobile data and an operator name, binds the plugin to a plain Activity and
 * listens on the event channel, so events appear in toDart as maps with a code. Most tests call
 * initSdk first, since those methods answer NOT_INIT before it. Private methods of plugin.sdk are
 * reached through reflection.
 */
package evdalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.mobile.auth.gatewayauth.LoginAuthActivity;

import host.Flutter;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import host.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class EvdaLixPluginTest {
    /**
     * The custom logo path, number prefix and login button text are what the auth-page test looks
     * for; one named protocol with a URL is given.
     */
    private static final String CONFIG = "{\"secret\":\"s\",\"logBtnHidden\":false,\"customElements\":{\"logoImagePath\":\"assets/images/logo.png\","
            + "\"numberPrefixText\":\"+86\",\"loginBtnText\":\"本机号码一键登录\"},\"protocol\":{\"protocols\":[{\"name\":\"《用户协议》\",\"url\":\"https://e.com/t\"}]}}";
    private Activity activity;
    private EvdaLixPlugin plugin;
    private Flutter flutter;

    @Before
    public void setUp() {
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setDataEnabled(true);
        shadowOf(telephony).setSimOperatorName("中国联通");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new EvdaLixPlugin();
        flutter = new Flutter(plugin, activity);
        flutter.call("pns_auth/event", "listen", null);
    }

    private List<String> eventCodes() {
        List<String> codes = new ArrayList<>();
        // Only Map messages count; codes come back in the order they reached Dart.
        for (Object event : flutter.toDart) if (event instanceof Map) codes.add((String) ((Map<?, ?>) event).get("code"));
        return codes;
    }

    private void initSdk() {
        Flutter.Reply init = flutter.call("pns_auth", "initSdk", JSON.parseObject(CONFIG));
        // A successful init replies with a map whose code is "600024".
        assertEquals("600024", ((Map<?, ?>) init.value).get("code"));
    }

    @Test
    public void callsBeforeInitAndWithoutAnActivity() {
        // Before initSdk these four methods fail with NOT_INIT, while quitPage still replies,
        // getSdkVersion replies null and an unknown method is reported as not implemented.
        assertEquals("NOT_INIT", flutter.call("pns_auth", "login", null).error);
        assertEquals("NOT_INIT", flutter.call("pns_auth", "accelerate", null).error);
        assertEquals("NOT_INIT", flutter.call("pns_auth", "checkEnvAvailable", null).error);
        assertEquals("NOT_INIT", flutter.call("pns_auth", "getCarrierName", null).error);
        assertTrue(flutter.call("pns_auth", "quitPage", null).replied);
        assertNull(flutter.call("pns_auth", "getSdkVersion", null).value);
        assertTrue(flutter.call("pns_auth", "nothing", null).notImplemented);
        // Once the activity is detached, initSdk fails with NO_ACTIVITY.
        plugin.onDetachedFromActivity();
        assertEquals("NO_ACTIVITY", flutter.call("pns_auth", "initSdk", JSON.parseObject(CONFIG)).error);
    }

    @Test
    public void initSdkChecksTheEnvironmentAndAccelerateReportsThePrefetch() {
        initSdk();
        assertEquals("android-pns-auth-1.0.0", flutter.call("pns_auth", "getSdkVersion", null).value);
        // The carrier name comes from the operator name set on the telephony shadow in setUp.
        assertEquals("中国联通", flutter.call("pns_auth", "getCarrierName", null).value);
        flutter.call("pns_auth", "accelerate", null);
        // accelerate reports through an event, so the looper runs until code 600012 arrives; the
        // first event is still init's 600024.
        Host.waitFor(() -> eventCodes().contains("600012"));
        assertEquals("600024", eventCodes().get(0));
        Map<?, ?> event = (Map<?, ?>) flutter.toDart.get(flutter.toDart.size() - 1);
        // The last event carries empty data and a non-empty msg.
        assertEquals("", event.get("data"));
        assertFalse(((String) event.get("msg")).isEmpty());
    }

    @Test
    public void loginShowsTheAuthPageAndAnUncheckedTapAsksForTheAgreementThenLogsInAgain() {
        initSdk();
        flutter.call("pns_auth", "login", null);
        // login starts LoginAuthActivity from the bound activity, and launchNext builds it from
        // that intent.
        LoginAuthActivity page = (LoginAuthActivity) Host.launchNext(activity);
        Host.waitFor(() -> eventCodes().contains("600001"));
        // The custom view sits two levels into the content frame: its first child is the logo
        // image loaded from the config path, its second the prefix text.
        ViewGroup custom = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        custom = (ViewGroup) custom.getChildAt(0);
        assertNotNull(((ImageView) custom.getChildAt(0)).getDrawable());
        assertEquals("+86", ((TextView) custom.getChildAt(1)).getText().toString());
        Button login = findButton(page.getWindow().getDecorView(), "本机号码一键登录");
        // The agreement CheckBox sits beside the login button at index 1 and starts unchecked.
        CheckBox box = (CheckBox) ((ViewGroup) login.getParent()).getChildAt(1);
        assertFalse(box.isChecked());

        // With the box unchecked, the tap opens an AlertDialog instead of logging in; agreeing
        // checks the box and the event 600011 follows.
        login.performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        findButton(dialog, "同意").performClick();
        Host.waitFor(() -> eventCodes().contains("600011"));
        assertTrue(box.isChecked());
        // quitPage finishes the auth page.
        flutter.call("pns_auth", "quitPage", null);
        assertTrue(page.isFinishing());
    }

    @Test
    public void afterARotationTheManagerWorksOnTheNewActivity() {
        initSdk();
        // After a config-change detach and reattach, the SDK's hostActivity must be the new
        // activity and login still replies.
        plugin.onDetachedFromActivityForConfigChanges();
        Activity rotated = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onReattachedToActivityForConfigChanges(new ActivityPluginBinding(rotated));
        assertTrue(flutter.call("pns_auth", "login", null).replied);
        assertEquals(rotated, ReflectionHelpers.getField(plugin.sdk, "hostActivity"));
    }

    private static Button findButton(View view, String text) {
        // Depth-first search for the first Button whose text equals the given text exactly; null
        // when none matches.
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private Boolean parse(String json) {
        // ClassParameter names the String type, so a null json still selects
        // parseIsChecked(String).
        return ReflectionHelpers.callInstanceMethod(plugin.sdk, "parseIsChecked", ClassParameter.from(String.class, json));
    }

    @Test
    public void parseIsCheckedAcceptsBooleansNumbersAndTheirWords() {
        initSdk();
        // Booleans pass through; the number 2 gives true and 0.5 false; strings are trimmed, so "
        // TRUE " is true, and "0" and "1" give false and true.
        assertEquals(true, parse("{\"isChecked\":true}"));
        assertEquals(false, parse("{\"isChecked\":false}"));
        assertEquals(true, parse("{\"isChecked\":2}"));
        assertEquals(false, parse("{\"isChecked\":0.5}"));
        assertEquals(true, parse("{\"isChecked\":\" TRUE \"}"));
        assertEquals(false, parse("{\"isChecked\":\"0\"}"));
        assertEquals(true, parse("{\"isChecked\":\"1\"}"));
        // Null, empty, an object without isChecked, an unknown word and text that is not JSON all
        // give null rather than a boolean.
        for (String unknown : Arrays.asList(null, "", "{}", "{\"isChecked\":\"yes\"}", "not json")) assertNull(parse(unknown));
    }

    @Test
    public void protocolTextLinksEachNamedAgreementAfterThePrefix() {
        // Four protocols: A with u1, an empty name with u2, A again with u3, and B with an empty
        // URL.
        flutter.call("pns_auth", "initSdk", JSON.parseObject("{\"secret\":\"s\",\"protocol\":{\"protocols\":[{\"name\":\"A\",\"url\":\"u1\"},"
                + "{\"name\":\"\",\"url\":\"u2\"},{\"name\":\"A\",\"url\":\"u3\"},{\"name\":\"B\",\"url\":\"\"}]}}"));
        SpannableString text = ReflectionHelpers.callInstanceMethod(plugin.sdk, "buildProtocolText");
        // The empty-named protocol is left out; the prefix has 5 characters plus a space, so the
        // first A starts at 6, the second at 8 and B at 10.
        assertEquals("阅读并同意 A A B", text.toString());
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // B gets no link because its URL is empty, so there are two spans and the second covers 8
        // to 9.
        assertEquals(2, spans.length);
        assertEquals(6, text.getSpanStart(spans[0]));
        assertEquals(8, text.getSpanStart(spans[1]));
        assertEquals(9, text.getSpanEnd(spans[1]));
    }
}
