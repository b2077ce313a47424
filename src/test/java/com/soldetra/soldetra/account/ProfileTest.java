package com.soldetra.soldetra.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.crypto.Sha256Hash;
import com.soldetra.soldetra.task.HeartbeatTask;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.ui.MyBaseFragmentActivity;
import com.soldetra.soldetra.ui.me.PageConfig;
import com.soldetra.soldetra.ui.me.PageMyInfo;
import com.soldetra.soldetra.ui.me.PageMyPassword;
import com.soldetra.soldetra.util.FileUtils;
import com.soldetra.soldetra.wifi.WifiHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 19: the profile page (avatar refresh and upload, nickname) and the password page, against the backend
 * stand-in; and the login kept across a restart, which the heartbeat renews.
 */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ProfileTest extends BackendBase {

    private static final String PHONE = "13900000001";

    @Before
    public void setUp() throws Exception {
        FileUtils.deleteRecursively(MyBaseFragmentActivity.usersDir);
        backend.addAccount(PHONE, "secret01", "Eve");
    }

    @Test
    public void avatarIsRefreshedFromTheServerAndUploaded() throws Exception {
        final UserManager user = loggedIn("secret01");
        final byte[] fromElsewhere = png(Color.RED);
        backend.setHead(PHONE, fromElsewhere);
        MainActivity main = startMain();
        main.findViewById(R.id.fragment_me).findViewById(R.id.group_header).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PageMyInfo.class.getName(), next.getComponent().getClassName());
        final PageMyInfo page = Robolectric.buildActivity(PageMyInfo.class, next).setup().get();

        final File head = new File(user.getUserDir() + "head.png");
        waitFor("the newer avatar", () -> head.exists() && Files.readAllBytes(head.toPath()).length == fromElsewhere.length);
        assertArrayEquals(fromElsewhere, Files.readAllBytes(head.toPath()));
        waitFor("the avatar shown", () -> ((ImageView) page.findViewById(R.id.myHead)).getDrawable() instanceof BitmapDrawable);

        File picked = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(png(Color.BLUE));
        }
        page.findViewById(R.id.headLayout).performClick();
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor("the upload", () -> app.getString(R.string.toast_modify_nickname_success).equals(ShadowToast.getTextOfLatestToast()));
        byte[] uploaded = backend.head(PHONE);
        assertFalse(java.util.Arrays.equals(fromElsewhere, uploaded));
        assertArrayEquals(uploaded, Files.readAllBytes(head.toPath()));
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    @Test
    public void nicknameChangesAndAnEmptyOneIsRefused() throws Exception {
        loggedIn("secret01");
        final PageMyInfo page = Robolectric.buildActivity(PageMyInfo.class).setup().get();

        changeNick(page, "");
        assertEquals(app.getString(R.string.toast_modify_nickname_error_empty), ShadowToast.getTextOfLatestToast());
        assertEquals("Eve", backend.nick(PHONE));

        changeNick(page, "Zed");
        waitFor("the new nickname", () -> "Zed".equals(((TextView) page.findViewById(R.id.myNick)).getText().toString()));
        assertEquals("Zed", backend.nick(PHONE));
        assertEquals("Zed", UserManager.getInstance(app).getNick());
    }

    @Test
    public void passwordChangesAndAWrongOldPasswordIsRefused() throws Exception {
        loggedIn("secret01");
        PageConfig config = Robolectric.buildActivity(PageConfig.class).setup().get();
        config.findViewById(R.id.secureLayout).performClick();
        Intent next = shadowOf(config).getNextStartedActivity();
        final PageMyPassword page = Robolectric.buildActivity(PageMyPassword.class, next).setup().get();

        changePassword(page, "not-it", "secret02");
        waitFor("the refusal", () -> app.getString(R.string.toast_set_password_error_verify).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(page.isFinishing());

        changePassword(page, "secret01", "secret02");
        waitFor("the change", page::isFinishing);
        assertEquals(app.getString(R.string.toast_set_password_successful), ShadowToast.getTextOfLatestToast());
        setStatic(UserManager.class, "instance", null);
        app.getSharedPreferences("U9_USER", Context.MODE_PRIVATE).edit().clear().commit();
        loggedIn("secret02");
    }

    @Test
    public void afterARestartTheHeartbeatLogsInAgainSoTheProfileWorks() throws Exception {
        app.getSharedPreferences("U9_USER", Context.MODE_PRIVATE).edit().putInt("state", 2).putInt("id", 1000)
                .putString("phone", PHONE).putString("password", Sha256Hash.sha256Hex("secret01")).commit();
        final UserManager user = UserManager.getInstance(app);
        assertEquals(1, user.getState());
        assertEquals(-1L, user.changeNick("Early", UserManager.createEmptyCallback()));

        new HeartbeatTask(app).execute();
        waitFor("the renewed login", () -> user.getState() == 2);
        final PageMyInfo page = Robolectric.buildActivity(PageMyInfo.class).setup().get();
        changeNick(page, "Late");
        waitFor("the new nickname", () -> "Late".equals(backend.nick(PHONE)));
    }

    private UserManager loggedIn(String password) throws Exception {
        final UserManager user = UserManager.getInstance(app);
        user.setPhone(PHONE);
        user.setPassword(password);
        user.login(UserManager.createEmptyCallback());
        waitFor("the login", () -> user.getState() == 2);
        return user;
    }

    private void changeNick(PageMyInfo page, String nick) {
        page.findViewById(R.id.nickLayout).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.nickEdit)).setText(nick);
        dialog.findViewById(R.id.btn_ok).performClick();
        idle();
    }

    private void changePassword(PageMyPassword page, String old, String password) {
        ((EditText) page.findViewById(R.id.TextView1)).setText(old);
        ((EditText) page.findViewById(R.id.TextView2)).setText(password);
        ((EditText) page.findViewById(R.id.TextView3)).setText(password);
        ShadowToast.reset();
        page.findViewById(R.id.saveButton).performClick();
    }

    private static byte[] png(int color) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
