/*
 * Robolectric tests that drive AkunActivity through its create-account, login and
 * forgotten-password modes by clicking, typing and pressing Done, then check its toasts, dialogs,
 * saved preferences and Pengguna records. The sign-in service, the database and file storage keep
 * their state for the whole process, so each test registers its own usernames and emails. Service
 * answers and database deliveries arrive as posts on the main looper, so a check made before
 * idle() sees the screen still waiting.
 */
package com.renrorex.trainzcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AkunActivityTest {
	private ActivityController<AkunActivity> screen;
	private AkunActivity activity;

	/**
	 * The sign-in service keeps its current user for the whole process, so without this step a
	 * user signed in by an earlier test would still be current.
	 */
	@Before
	public void signOut() {
		FirebaseAuth.getInstance().signOut();
	}

	// The screen, its modes and its links

	@Test
	public void opensInCreateModeOnceStorageIsAllowed() throws Exception {
		// Built without storage granted, linear3 has no background yet; answering request code
		// 1000 with two zeros, the granted value, styles the screen. Done on the phone field then
		// submits the empty form, which gets the same first refusal as
		// createChecksEachFieldInTurn.
		activity = Robolectric.buildActivity(AkunActivity.class).setup().get();
		assertNull(view(R.id.linear3).getBackground());
		activity.onRequestPermissionsResult(1000, shadowOf(activity).getLastRequestedPermission().requestedPermissions, new int[] {0, 0});
		assertTrue(view(R.id.linear3).getBackground() instanceof GradientDrawable);
		assertTrue(view(R.id.linear15).getBackground() instanceof GradientDrawable);
		assertEquals(Color.parseColor("#1565C0"), activity.getWindow().getStatusBarColor());
		assertNotNull(((ImageView) view(R.id.imageshow)).getDrawable().getColorFilter());
		assertEquals("Buat Akun", text(R.id.textview2));
		done(R.id.editnohp);
		assertEquals("Nama pengguna kurang dari 6 huruf!", toast());
	}

	@Test
	public void linksSwitchBetweenCreateLoginAndForgottenPassword() {
		// Each click on textmasuk flips between Login and create; from forgotten-password mode it
		// goes where its label pointed before, to Login when entered from create and to create
		// when entered from Login.
		open();
		click(R.id.textmasuk);
		assertMode("Login", "Login", View.VISIBLE, View.GONE);
		assertEquals("Buat akun", text(R.id.textmasuk));
		click(R.id.textmasuk);
		assertMode("Buat Akun", "Buat Akun", View.VISIBLE, View.VISIBLE);
		click(R.id.textlupasandi);
		assertMode("Lupa Sandi", "Kirim", View.GONE, View.GONE);
		assertEquals(View.VISIBLE, view(R.id.linear12).getVisibility());
		assertEquals(View.GONE, view(R.id.textlupasandi).getVisibility());
		click(R.id.textmasuk);
		assertMode("Login", "Login", View.VISIBLE, View.GONE);
		assertEquals(View.VISIBLE, view(R.id.textlupasandi).getVisibility());
		click(R.id.textlupasandi);
		click(R.id.textmasuk);
		assertMode("Buat Akun", "Buat Akun", View.VISIBLE, View.VISIBLE);
	}

	@Test
	public void holdingTheEyeShowsThePassword() {
		open();
		TextView password = view(R.id.editpassword);
		// Pressing the eye shows the password as plain text, and lifting restores the password
		// variation.
		view(R.id.imageshow).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
		view(R.id.imageshow).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
	}

	@Test
	public void backClosesTheScreenAndStopsItsListeners() throws Exception {
		open().onBackPressed();
		assertTrue(activity.isFinishing());
		screen.destroy();
		idle();
		// Finding the looper idle after the 300 ms that done() also waits shows that the destroyed
		// screen left no timer posting.
		Thread.sleep(300);
		assertTrue("the Done-key timer still posts", shadowOf(Looper.getMainLooper()).isIdle());
		// A write to Pengguna posts deliveries only for listeners still registered, so an idle
		// looper means the screen dropped its listener on destroy.
		register("sesudahnya", "sesudahnya@kereta.id", "rahasia123", true);
		assertTrue("the Pengguna listener still hears", shadowOf(Looper.getMainLooper()).isIdle());
	}

	// Log in, forgotten password, no network

	@Test
	public void verifiedUserLogsInWithDone() throws Exception {
		register("masinis", "masinis@kereta.id", "rahasia123", true);
		open();
		click(R.id.textmasuk);
		fill("masinis", "masinis@kereta.id", "rahasia123", "");
		done(R.id.editpassword);
		// The loading dialog is up before idle() because the sign-in answer only arrives on the
		// main looper.
		assertEquals("Memuat", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		idle();
		assertEquals("Selamat datang masinis", toast());
		SharedPreferences saved = activity.getSharedPreferences("Pengguna", Context.MODE_PRIVATE);
		assertEquals("masinis", saved.getString("username", ""));
		assertEquals("masinis@kereta.id", saved.getString("email", ""));
		// Username and email are remembered in the Pengguna preferences, but the password is not.
		assertFalse(saved.contains("password"));
		// register wrote only an email, so this value comes from the login.
		assertEquals("Sudah", record("masinis").get("verifikasi"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unverifiedUserIsSignedOut() {
		register("pramugari", "pramugari@kereta.id", "rahasia123", false);
		open();
		click(R.id.textmasuk);
		fill("pramugari", "pramugari@kereta.id", "rahasia123", "");
		submit();
		assertEquals("Anda belum verifikasi email Anda.", toast());
		// A correct password on an unverified account ends signed out again, and the screen stays
		// open.
		assertNull(FirebaseAuth.getInstance().getCurrentUser());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void loginRefusesEmptyFieldsWrongEmailAndWrongPassword() {
		register("teknisi", "teknisi@kereta.id", "rahasia123", true);
		open();
		click(R.id.textmasuk);
		// In login mode a seven-character password gets the same toast as an empty field.
		fill("teknisi", "teknisi@kereta.id", "rahasia", "");
		submit();
		assertEquals("Ada bidang yang kosong.", toast());
		// The typed email is compared with the username's Pengguna record, and a mismatch gets its
		// own message.
		fill("teknisi", "lain@kereta.id", "rahasia123", "");
		submit();
		assertEquals("Nama pengguna salah.", toast());
		fill("teknisi", "teknisi@kereta.id", "rahasia124", "");
		submit();
		// A wrong password shows the sign-in service's failure message unchanged.
		assertEquals("The password is wrong.", toast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(FirebaseAuth.getInstance().getCurrentUser());
	}

	@Test
	public void forgottenPasswordAsksForAResetMail() throws Exception {
		register("petugas", "petugas@kereta.id", "rahasia123", true);
		open();
		click(R.id.textlupasandi);
		submit();
		assertEquals("Ada bidang yang kosong.", toast());
		type(R.id.editemail, "petugas@kereta.id");
		// Done on the email field sends the request just as the button does.
		done(R.id.editemail);
		idle();
		assertEquals("Permintaan kata sandi telah dikirimkan ke email tujuan.", toast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		type(R.id.editemail, "tidakada@kereta.id");
		// An email with no account gets the screen's own failure text, not the service's message.
		submit();
		assertEquals("Permintaan kata sandi gagal.", toast());
	}

	@Test
	public void withoutNetworkNoServiceIsCalled() {
		register("penjaga", "penjaga@kereta.id", "rahasia123", true);
		open();
		// With no active network the screen refuses at once: no progress dialog is ever made and
		// no one is signed in.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(R.id.textmasuk);
		fill("penjaga", "penjaga@kereta.id", "rahasia123", "");
		submit();
		assertEquals("Tidak ada koneksi internet!", toast());
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(FirebaseAuth.getInstance().getCurrentUser());
	}

	// Registration

	@Test
	public void firstPickedImageBecomesTheAvatar() throws Exception {
		open();
		click(R.id.imageprofile);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Pastikan avatar menggunakan foto/wajah anda pribadi.", shadowOf(ask).getMessage().toString());
		// The picker starts only after the confirmation's positive button is pressed and the
		// looper idles.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("image/*", picker.getType());
		Intent picked = new Intent();
		// A red 800x600 and a blue 300x900 image, so the colour of the result tells which item was
		// used.
		picked.setClipData(ClipData.newRawUri("", Uri.fromFile(image(Color.RED, 800, 600))));
		picked.getClipData().addItem(new ClipData.Item(Uri.fromFile(image(Color.BLUE, 300, 900))));
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked);
		Bitmap shown = ((BitmapDrawable) ((ImageView) view(R.id.imageprofile)).getDrawable()).getBitmap();
		assertEquals(500, shown.getWidth());
		assertEquals(500, shown.getHeight());
		String folder = FileUtil.getPackageDataDir(activity) + "/ava/";
		int centre = FileUtil.decodeSampleBitmapFromPath(folder + "crop.jpg", 500, 500).getPixel(250, 250);
		// JPEG is lossy, so the red centre is checked against a margin, not an exact value.
		assertTrue(Color.red(centre) > 200 && Color.blue(centre) < 50);
		// size.jpg and square.jpg do not remain; of the three, only crop.jpg does.
		assertFalse(new File(folder + "size.jpg").exists());
		assertFalse(new File(folder + "square.jpg").exists());
	}

	@Test
	public void createsAnAccountWithItsAvatarAndRecord() throws Exception {
		open();
		pickAvatar();
		fill("penumpang", "penumpang@kereta.id", "rahasia123", "081234567890");
		click(R.id.button2);
		// The upload dialog shows before idle(); everything that follows from it finishes within
		// that one idle().
		assertEquals("Mengirim Avatar", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		idle();
		assertEquals("Pendaftaran Berhasil", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		Map<String, Object> record = record("penumpang");
		assertEquals("Belum", record.get("verifikasi"));
		assertEquals("penumpang@kereta.id", record.get("email"));
		assertEquals("penumpang", record.get("username"));
		assertEquals("081234567890", record.get("nohp"));
		assertEquals("Aktif", record.get("status"));
		// tgldaftar must hold a two-digit hour and minute, a slash, a two-digit day, one word for
		// the month and a four-digit year.
		assertTrue(record.get("tgldaftar").toString().matches("\\d\\d:\\d\\d / \\d\\d \\S+ \\d{4}"));
		File stored = new File(Uri.parse(record.get("avatar").toString()).getPath());
		// The avatar is stored under Avatar/ and named by the username, and the record keeps its
		// download Uri.
		assertTrue(stored.exists() && stored.getPath().endsWith("Avatar/penumpang"));
		assertNull(FirebaseAuth.getInstance().getCurrentUser());
		// The new account is left signed out, yet its password works; the task returned is already
		// complete, so isSuccessful can be read at once.
		assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword("penumpang@kereta.id", "rahasia123").isSuccessful());
		assertEquals("", text(R.id.editusername));
		assertEquals("", text(R.id.editnohp));
		// A finished registration clears the form and deletes the cropped file.
		assertFalse(new File(FileUtil.getPackageDataDir(activity) + "/ava/crop.jpg").exists());
	}

	@Test
	public void createChecksEachFieldInTurn() throws Exception {
		// With records on both sides of kondektur in key order, only an exact name counts as
		// taken: aa_kondektur is refused and kondektur passes.
		register("aa_kondektur", "aa_kondektur@kereta.id", "rahasia123", true);
		register("zz_kondektur", "zz_kondektur@kereta.id", "rahasia123", true);
		open();
		// Each fill changes only the field the last toast was about, which gives the order of
		// checks: empty username, empty email, a password of 7 rather than 8, a phone number of 10
		// digits rather than 12, a taken username, then no avatar.
		submit();
		assertEquals("Nama pengguna kurang dari 6 huruf!", toast());
		fill("kondektur", "", "", "");
		submit();
		assertEquals("Email kosong!", toast());
		fill("kondektur", "kondektur@kereta.id", "1234567", "");
		// The password's text colour follows its length as it is typed, with one value at seven
		// characters and another at eight.
		assertEquals(0xFFC62828, ((TextView) view(R.id.editpassword)).getCurrentTextColor());
		submit();
		assertEquals("Kata sandi kurang dari 8 huruf!", toast());
		fill("kondektur", "kondektur@kereta.id", "12345678", "0812345678");
		assertEquals(0xFF2E7D32, ((TextView) view(R.id.editpassword)).getCurrentTextColor());
		submit();
		assertEquals("Nomor telepon harus lebih dari 10 digit.", toast());
		fill("aa_kondektur", "kondektur@kereta.id", "12345678", "081234567890");
		submit();
		assertEquals("Nama pengguna sudah terdaftar, cari yang lebih unik.", toast());
		fill("kondektur", "kondektur@kereta.id", "12345678", "081234567890");
		submit();
		assertEquals("Avatar belum dipilih.", toast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void failedUploadOrTakenEmailEndsInTheServiceMessage() throws Exception {
		register("pemilik", "dipakai@kereta.id", "rahasia123", true);
		open();
		pickAvatar();
		String avatar = FileUtil.getPackageDataDir(activity) + "/ava/crop.jpg";
		// With the cropped file gone the upload's copy fails, and the toast shows that failure's
		// message, which here is the missing path.
		new File(avatar).delete();
		fill("pendatang", "pendatang@kereta.id", "rahasia123", "081234567890");
		submit();
		assertEquals(avatar, toast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		pickAvatar();
		fill("pendatang", "dipakai@kereta.id", "rahasia123", "081234567890");
		submit();
		// A taken email shows the service's message; the username is cleared and no record is
		// written for the new name.
		assertEquals("The email address dipakai@kereta.id already belongs to another account.", toast());
		assertEquals("", text(R.id.editusername));
		assertNull(record("pendatang"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void signedInUserReplacesTheAvatar() throws Exception {
		register("sinyalis", "sinyalis@kereta.id", "rahasia123", true);
		FirebaseAuth.getInstance().signInWithEmailAndPassword("sinyalis@kereta.id", "rahasia123");
		// A signed-in user with a saved username puts the opened screen in the state whose button
		// reads Ganti.
		RuntimeEnvironment.getApplication().getSharedPreferences("Pengguna", Context.MODE_PRIVATE).edit().putString("username", "sinyalis").commit();
		open();
		pickAvatar();
		assertEquals("Ganti", text(R.id.button2));
		fill("langsir", "sinyalis@kereta.id", "rahasia123", "081234567890");
		submit();
		// The file is named after the typed username, but the saved user's record gets it.
		assertTrue(record("sinyalis").get("avatar").toString().endsWith("Avatar/langsir"));
		assertEquals("Keluar", text(R.id.button2));
	}

	private AkunActivity open() {
		// Both storage permissions are granted before setup(), so the screen finds them already
		// held; the controller is kept for destroy().
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen = Robolectric.buildActivity(AkunActivity.class).setup();
		activity = screen.get();
		return activity;
	}

	private static void idle() {
		// This also runs work posted while it runs, so a chain of answers and follow-ups all
		// arrive.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/**
	 * setText still fires the field's text watchers, as typing would.
	 */
	private void type(int id, String value) {
		((TextView) view(id)).setText(value);
	}

	private void click(int id) {
		view(id).performClick();
	}

	private void fill(String username, String email, String password, String phone) {
		type(R.id.editusername, username);
		type(R.id.editemail, email);
		type(R.id.editpassword, password);
		type(R.id.editnohp, phone);
		idle();
	}

	/** Presses the button and lets every answer arrive. */
	private void submit() {
		click(R.id.button2);
		idle();
	}

	/** Lets the Done-key watcher run, then presses Done on the field. */
	private void done(int id) throws InterruptedException {
		Thread.sleep(300);
		idle();
		((TextView) view(id)).onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	/**
	 * The username and password rows share one visibility; the phone row has its own.
	 */
	private void assertMode(String title, String button, int userAndPassword, int phone) {
		assertEquals(title, text(R.id.textview2));
		assertEquals(button, text(R.id.button2));
		assertEquals(userAndPassword, view(R.id.linear11).getVisibility());
		assertEquals(userAndPassword, view(R.id.linear13).getVisibility());
		assertEquals(phone, view(R.id.linear15).getVisibility());
	}

	private String toast() {
		// The screen's toasts carry a custom view, so the text is read from its textview1.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textview1)).getText().toString();
	}

	private void pickAvatar() throws IOException {
		// This skips the confirmation and the picker and hands back one red 800x600 image as plain
		// data, not ClipData.
		activity.onActivityResult(activity.REQ_CD_PICKIMG, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image(Color.RED, 800, 600))));
	}

	private static File image(int color, int width, int height) throws IOException {
		File file = File.createTempFile("foto", ".jpg");
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		return file;
	}

	/** An account in the sign-in service and its Pengguna record, as an earlier registration leaves them. */
	private static void register(String username, String email, String password, boolean verified) {
		// Creating an account also makes it current, so the signOut below is needed; the record
		// holds only the email.
		FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
		if (verified) {
			FirebaseAuth.getInstance().openVerificationLink(email);
		}
		FirebaseAuth.getInstance().signOut();
		HashMap<String, Object> record = new HashMap<>();
		record.put("email", email);
		FirebaseDatabase.getInstance().getReference("Pengguna").child(username).updateChildren(record);
	}

	private static HashMap<String, Object> record(String username) {
		HashMap<String, HashMap<String, Object>> records = new HashMap<>();
		DatabaseReference users = FirebaseDatabase.getInstance().getReference("Pengguna");
		ChildEventListener reader = new ChildEventListener() {
			@Override
			public void onChildAdded(DataSnapshot snapshot, String previous) {
				// Each snapshot holds its own copy of the record's map, so later writes leave the
				// returned map as it was.
				records.put(snapshot.getKey(), snapshot.getValue(new GenericTypeIndicator<HashMap<String, Object>>() {}));
			}

			@Override
			public void onChildChanged(DataSnapshot snapshot, String previous) {}

			@Override
			public void onChildRemoved(DataSnapshot snapshot) {}

			@Override
			public void onChildMoved(DataSnapshot snapshot, String previous) {}

			@Override
			public void onCancelled(DatabaseError error) {}
		};
		// Subscribing posts one onChildAdded for each existing child; idle() runs them and the
		// listener is removed before the result is read. The result is null when no record has
		// that username.
		users.addChildEventListener(reader);
		idle();
		users.removeEventListener(reader);
		return records.get(username);
	}
}
