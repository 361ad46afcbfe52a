/*
 * Runs one screen that handles account registration, login and password reset against Firebase
 * Auth, a Realtime Database node "Pengguna" keyed by username, and a Storage folder "Avatar". The
 * field setMasuk selects the mode (0 register, 1 login, 2 reset), and text watchers keep one
 * validity flag per input field. A child listener on the database collects every username into
 * liststring and sets cocok when the typed username's record has the typed email. _tombol reads
 * those flags and starts the mode's Firebase call. Registration is chained: first the avatar
 * upload, then account creation, then the verification email, then the profile write, then
 * sign-out. Login succeeds only for verified emails and saves the username and email in
 * preferences.
 */
package com.renrorex.trainzcontent;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class AkunActivity extends AppCompatActivity {
	
	/**
	 * Request code for the image picker; onActivityResult only processes results carrying this
	 * code.
	 */
	public final int REQ_CD_PICKIMG = 101;

	/**
	 * Shared timer that runs the 100 ms task created in _listenerTombol; onDestroy cancels it.
	 */
	private Timer _timer = new Timer();
	
	private LinearLayout linear17;
	private LinearLayout linear3;
	private ScrollView vscroll1;
	private LinearLayout linear18;
	private ImageView imageprofile;
	private TextView textview2;
	private LinearLayout linear11;
	private LinearLayout linear12;
	private LinearLayout linear13;
	private LinearLayout linear15;
	private Button button2;
	private LinearLayout linear14;
	private ImageView imageview5;
	private LinearLayout linear6;
	private EditText editusername;
	private ImageView imageview4;
	private LinearLayout linear7;
	private EditText editemail;
	private ImageView imageview3;
	private LinearLayout linear10;
	private EditText editpassword;
	private ImageView imageshow;
	private ImageView imageview6;
	private LinearLayout linear16;
	private EditText editnohp;
	private TextView textmasuk;
	private TextView textstrip;
	private TextView textlupasandi;
	
	private FirebaseAuth auth;
	private TimerTask timeout;
	/**
	 * Created on first use by _prog and then reused for every later progress message.
	 */
	private ProgressDialog prog;
	/**
	 * Preferences file "Pengguna"; a successful login stores "username" and "email" here, and the
	 * avatar-upload path reads "username" back.
	 */
	private SharedPreferences Users;
	
	private AlertDialog.Builder dialog;
	private AlertDialog.Builder createBerhasil;
	private AlertDialog.Builder ambilPoto;
	private FirebaseDatabase _firebase = FirebaseDatabase.getInstance();
	private FirebaseStorage _firebase_storage = FirebaseStorage.getInstance();
	/**
	 * Storage root for avatars; each upload goes to a child named after the typed username.
	 */
	private StorageReference Avatar = _firebase_storage.getReference("Avatar");
	private OnProgressListener _Avatar_upload_progress_listener;
	private OnProgressListener _Avatar_download_progress_listener;
	private OnSuccessListener<UploadTask.TaskSnapshot> _Avatar_upload_success_listener;
	private OnSuccessListener<FileDownloadTask.TaskSnapshot> _Avatar_download_success_listener;
	private OnSuccessListener _Avatar_delete_success_listener;
	private OnFailureListener _Avatar_failure_listener;
	
	private Calendar cal = Calendar.getInstance();
	private OnCompleteListener<AuthResult> _auth_create_user_listener;
	private OnCompleteListener<AuthResult> _auth_sign_in_listener;
	private OnCompleteListener<Void> _auth_reset_password_listener;
	
	/**
	 * Configured in initialize for images with multiple selection allowed, so results may arrive
	 * as ClipData.
	 */
	private Intent pickImg = new Intent(Intent.ACTION_GET_CONTENT);
	
	private boolean butmasuk = false;
	/**
	 * Screen mode: 0 register, 1 login, 2 password reset. Several listeners and _tombol branch on
	 * it, so any new mode must be handled in each of them.
	 */
	private double setMasuk = 0;
	/**
	 * Written by _networkConnected just before _tombol reads it.
	 */
	private boolean connected = false;
	
	/**
	 * Scratch map for updateChildren writes; each write builds a new map and clears it afterwards.
	 */
	private HashMap<String, Object> map = new HashMap<>();
	
	private String namaUser = "";
	/**
	 * These four flags are kept by the text watchers: username longer than 6 characters, email
	 * non-empty, password longer than 7, phone longer than 10.
	 */
	private boolean boolUsername = false;
	private boolean boolEmail = false;
	private boolean boolSandi = false;
	private boolean boolNohp = false;
	/**
	 * Path of the cropped avatar file set in onActivityResult; _tombol uploads it.
	 */
	private String pathAvatar = "";
	/**
	 * True only after an image has been picked and cropped; switching modes and every registration
	 * outcome set it back to false.
	 */
	private boolean avatarBool = false;
	/**
	 * Download URL of the uploaded avatar, copied into the new profile record.
	 */
	private String avatarUrl = "";
	/**
	 * True when the database record keyed by the typed username has an "email" equal to the typed
	 * email; login requires it.
	 */
	private boolean cocok = false;
	/**
	 * Keys seen by the child listener, checked at registration to refuse usernames already taken.
	 * A key can appear more than once, which does not affect contains().
	 */
	private ArrayList<String> liststring = new ArrayList<>();
	/**
	 * Database node holding one child per username.
	 */
	private DatabaseReference User = _firebase.getReference("Pengguna");
	private ChildEventListener _User_child_listener;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.akun);
		initialize(_savedInstanceState);
		// initializeLogic runs at once only when neither storage permission is denied; otherwise
		// the permissions are requested with code 1000.
		if ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED)) {
			initializeLogic();
		}
		else {
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Any result for code 1000 runs initializeLogic, whether or not the permissions were
		// granted.
		if (requestCode == 1000) {
			initializeLogic();
		}
	}
	
	private void initialize(Bundle _savedInstanceState) {
		linear17 = findViewById(R.id.linear17);
		linear3 = findViewById(R.id.linear3);
		vscroll1 = findViewById(R.id.vscroll1);
		linear18 = findViewById(R.id.linear18);
		imageprofile = findViewById(R.id.imageprofile);
		textview2 = findViewById(R.id.textview2);
		linear11 = findViewById(R.id.linear11);
		linear12 = findViewById(R.id.linear12);
		linear13 = findViewById(R.id.linear13);
		linear15 = findViewById(R.id.linear15);
		button2 = findViewById(R.id.button2);
		linear14 = findViewById(R.id.linear14);
		imageview5 = findViewById(R.id.imageview5);
		linear6 = findViewById(R.id.linear6);
		editusername = findViewById(R.id.editusername);
		imageview4 = findViewById(R.id.imageview4);
		linear7 = findViewById(R.id.linear7);
		editemail = findViewById(R.id.editemail);
		imageview3 = findViewById(R.id.imageview3);
		linear10 = findViewById(R.id.linear10);
		editpassword = findViewById(R.id.editpassword);
		imageshow = findViewById(R.id.imageshow);
		imageview6 = findViewById(R.id.imageview6);
		linear16 = findViewById(R.id.linear16);
		editnohp = findViewById(R.id.editnohp);
		textmasuk = findViewById(R.id.textmasuk);
		textstrip = findViewById(R.id.textstrip);
		textlupasandi = findViewById(R.id.textlupasandi);
		auth = FirebaseAuth.getInstance();
		Users = getSharedPreferences("Pengguna", Activity.MODE_PRIVATE);
		pickImg.setType("image/*");
		// Because multiple selection is allowed, onActivityResult reads ClipData when present but
		// only uses the first path.
		pickImg.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		dialog = new AlertDialog.Builder(this);
		createBerhasil = new AlertDialog.Builder(this);
		ambilPoto = new AlertDialog.Builder(this);
		
		imageprofile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// An avatar can only be picked in register mode; taps in login or reset mode do
				// nothing.
				if (setMasuk == 0) {
					ambilPoto.setMessage("Pastikan avatar menggunakan foto/wajah anda pribadi.");
					ambilPoto.setPositiveButton("Mengerti", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface _dialog, int _which) {
							startActivityForResult(pickImg, REQ_CD_PICKIMG);
						}
					});
					ambilPoto.create().show();
				}
			}
		});
		
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				_tombol();
			}
		});
		
		editusername.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence _charSeq, int _start, int _before, int _count) {
				// Strictly more than 6 characters: "kereta1" (7) passes, "kereta" (6) does not.
				if (_charSeq.length() > 6) {
					boolUsername = true;
				}
				else {
					boolUsername = false;
				}
				// In login mode each keystroke attaches the child listener again. Firebase then
				// delivers existing children through onChildAdded, which recomputes cocok against
				// the current text.
				if (setMasuk == 1) {
					User.addChildEventListener(_User_child_listener);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence _charSeq, int _start, int _count, int _after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable _editable) {
				
			}
		});
		
		editemail.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence _charSeq, int _start, int _before, int _count) {
				if (_charSeq.length() > 0) {
					boolEmail = true;
				}
				else {
					boolEmail = false;
				}
				if (setMasuk == 1) {
					User.addChildEventListener(_User_child_listener);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence _charSeq, int _start, int _count, int _after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable _editable) {
				
			}
		});
		
		editpassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence _charSeq, int _start, int _before, int _count) {
				// Eight or more characters turns the text green and sets the flag; shorter text
				// turns it red.
				if (_charSeq.length() > 7) {
					editpassword.setTextColor(0xFF2E7D32);
					boolSandi = true;
				}
				else {
					editpassword.setTextColor(0xFFC62828);
					boolSandi = false;
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence _charSeq, int _start, int _count, int _after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable _editable) {
				
			}
		});
		
		editnohp.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence _charSeq, int _start, int _before, int _count) {
				// Counts characters, not digits, so any 11-character entry passes.
				if (_charSeq.length() > 10) {
					boolNohp = true;
				}
				else {
					boolNohp = false;
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence _charSeq, int _start, int _count, int _after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable _editable) {
				
			}
		});
		
		textmasuk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Every mode switch throws away a picked avatar and restores the placeholder
				// image.
				avatarBool = false;
				imageprofile.setImageResource(R.drawable.user_20190427102423);
				// Modes 0 and 1 toggle into each other. From mode 2 the target is read from the
				// link's current label, which is unchanged since entering reset. It reads "Login"
				// when coming from register, leading to login, and "Buat akun" when coming from
				// login, leading to register.
				if (setMasuk == 0) {
					textview2.setText("Login");
					button2.setText("Login");
					textmasuk.setText("Buat akun");
					linear15.setVisibility(View.GONE);
					setMasuk = 1;
				}
				else {
					if (setMasuk == 1) {
						textview2.setText("Buat Akun");
						button2.setText("Buat Akun");
						textmasuk.setText("Login");
						linear15.setVisibility(View.VISIBLE);
						setMasuk = 0;
					}
					else {
						if (setMasuk == 2) {
							if (textmasuk.getText().toString().equals("Login")) {
								linear11.setVisibility(View.VISIBLE);
								linear13.setVisibility(View.VISIBLE);
								linear15.setVisibility(View.GONE);
								textview2.setText("Login");
								button2.setText("Login");
								textmasuk.setText("Buat akun");
								textstrip.setVisibility(View.VISIBLE);
								textlupasandi.setVisibility(View.VISIBLE);
								setMasuk = 1;
							}
							else {
								linear11.setVisibility(View.VISIBLE);
								linear13.setVisibility(View.VISIBLE);
								linear15.setVisibility(View.VISIBLE);
								textview2.setText("Buat Akun");
								button2.setText("Buat Akun");
								textmasuk.setText("Login");
								textstrip.setVisibility(View.VISIBLE);
								textlupasandi.setVisibility(View.VISIBLE);
								setMasuk = 0;
							}
						}
					}
				}
			}
		});
		
		textlupasandi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Reset mode is reachable only from register or login. It hides rows linear11,
				// linear13 and linear15 plus both links, leaving the email entry that _tombol
				// needs in mode 2.
				if ((setMasuk == 0) || (setMasuk == 1)) {
					linear11.setVisibility(View.GONE);
					linear13.setVisibility(View.GONE);
					linear15.setVisibility(View.GONE);
					textview2.setText("Lupa Sandi");
					button2.setText("Kirim");
					textstrip.setVisibility(View.GONE);
					textlupasandi.setVisibility(View.GONE);
					setMasuk = 2;
					imageprofile.setImageResource(R.drawable.user_20190427102423);
				}
			}
		});
		
		// Same matching logic for added and changed children, so an edited record in the database
		// refreshes cocok as well.
		_User_child_listener = new ChildEventListener() {
			@Override
			public void onChildAdded(DataSnapshot _snapshot, String _previousChildName) {
				GenericTypeIndicator<HashMap<String, Object>> _ind = new GenericTypeIndicator<HashMap<String, Object>>() {};
				final String _childKey = _snapshot.getKey();
				final HashMap<String, Object> _childValue = _snapshot.getValue(_ind);
				// Every key is recorded, matching or not, so the duplicate-username check sees all
				// users.
				liststring.add(_childKey);
				// A match needs both an equal key and an equal "email". A record lacking "email"
				// leaves cocok at its previous value.
				if (_childKey.equals(editusername.getText().toString())) {
					if (_childValue.containsKey("email")) {
						if (_childValue.get("email").toString().equals(editemail.getText().toString())) {
							cocok = true;
						}
						else {
							cocok = false;
						}
					}
				}
			}
			
			@Override
			public void onChildChanged(DataSnapshot _snapshot, String _previousChildName) {
				GenericTypeIndicator<HashMap<String, Object>> _ind = new GenericTypeIndicator<HashMap<String, Object>>() {};
				final String _childKey = _snapshot.getKey();
				final HashMap<String, Object> _childValue = _snapshot.getValue(_ind);
				liststring.add(_childKey);
				if (_childKey.equals(editusername.getText().toString())) {
					if (_childValue.containsKey("email")) {
						if (_childValue.get("email").toString().equals(editemail.getText().toString())) {
							cocok = true;
						}
						else {
							cocok = false;
						}
					}
				}
			}
			
			@Override
			public void onChildMoved(DataSnapshot _snapshot, String _previousChildName) {
				
			}
			
			@Override
			public void onChildRemoved(DataSnapshot _snapshot) {
				
			}
			
			@Override
			public void onCancelled(DatabaseError _error) {
				
			}
		};
		// Attached at setup so liststring fills before the first registration attempt; it is
		// detached once sign-in starts and in onDestroy.
		User.addChildEventListener(_User_child_listener);
		
		_Avatar_upload_progress_listener = new OnProgressListener<UploadTask.TaskSnapshot>() {
			@Override
			public void onProgress(UploadTask.TaskSnapshot _snapshot) {
				
			}
		};
		
		_Avatar_download_progress_listener = new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
			@Override
			public void onProgress(FileDownloadTask.TaskSnapshot _snapshot) {
				
			}
		};
		
		_Avatar_upload_success_listener = new OnSuccessListener<UploadTask.TaskSnapshot>() {
			@Override
			public void onSuccess(UploadTask.TaskSnapshot _snapshot) {
				String _downloadUrl = _snapshot.getDownloadUrl().toString();
				avatarUrl = _downloadUrl;
				// A signed-in user means the upload replaced an existing avatar, so only the
				// "avatar" field under the stored username is updated. Otherwise this upload was
				// the first step of registration, and account creation starts here.
				if (FirebaseAuth.getInstance().getCurrentUser() != null) {
					map = new HashMap<>();
					map.put("avatar", _downloadUrl);
					User.child(Users.getString("username", "")).updateChildren(map);
					map.clear();
					avatarBool = false;
					button2.setText("Keluar");
					_prog(false, "", "");
				}
				else {
					auth.createUserWithEmailAndPassword(editemail.getText().toString(), editpassword.getText().toString()).addOnCompleteListener(AkunActivity.this, _auth_create_user_listener);
					// The dialog is shown again with new text; _prog reuses the same instance.
					_prog(true, "Mendaftar", "Tunggu sebentar...");
				}
				//hapus template profil
				FileUtil.deleteFile(FileUtil.getPackageDataDir(getApplicationContext()).concat("/ava/crop.jpg"));
				
			}
		};
		
		_Avatar_download_success_listener = new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
			@Override
			public void onSuccess(FileDownloadTask.TaskSnapshot _snapshot) {
				
			}
		};
		
		_Avatar_delete_success_listener = new OnSuccessListener() {
			@Override
			public void onSuccess(Object _result) {
				
			}
		};
		
		// Shared by avatar operations: hides the progress dialog and shows the error text.
		_Avatar_failure_listener = new OnFailureListener() {
			@Override
			public void onFailure(Exception _exception) {
				final String _message = _exception.getMessage();
				_prog(false, "", "");
				_toast(_message);
			}
		};
		
		// Runs after account creation. On success it sends a verification email, and the profile
		// is written only after that email is sent. Either way the form and avatar state are
		// cleared.
		_auth_create_user_listener = new OnCompleteListener<AuthResult>() {
			@Override
			public void onComplete(Task<AuthResult> task) {
				final boolean _success = task.isSuccessful();
				final String _errorMessage = task.getException() != null ? task.getException().getMessage() : "";
				if (_success) {
					// The profile record is keyed by the typed username, starts with verifikasi
					// "Belum" and status "Aktif", and stores the registration time as hour:minute
					// / day month year.
					FirebaseAuth.getInstance().getCurrentUser().sendEmailVerification().addOnCompleteListener(new OnCompleteListener<Void>(){@Override public void onComplete(@NonNull Task<Void> _task){if(_task.isSuccessful()){
							cal = Calendar.getInstance();
							map = new HashMap<>();
							map.put("verifikasi", "Belum");
							map.put("email", editemail.getText().toString());
							map.put("username", editusername.getText().toString());
							map.put("nohp", editnohp.getText().toString());
							map.put("avatar", avatarUrl);
							map.put("status", "Aktif");
							map.put("tgldaftar", new SimpleDateFormat("HH:mm / dd MMM yyyy").format(cal.getTime()));
							User.child(editusername.getText().toString()).updateChildren(map);
							map.clear();
							_prog(false, "", "");
							createBerhasil.setTitle("Pendaftaran Berhasil");
							createBerhasil.setMessage("Kami telah mengirimkan email balasan kepada anda untuk melakukan verifikasi akun. Periksa pada folder spam jika tidak ditemukan.");
							createBerhasil.setPositiveButton("Mengerti", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface _dialog, int _which) {}
							});
							createBerhasil.create().show();
							// Signing out right after registration means the user must log in
							// again, which requires a verified email.
							FirebaseAuth.getInstance().signOut();
							avatarBool = false;
							editusername.setText("");
							editemail.setText("");
							editpassword.setText("");
							editnohp.setText("");
							imageprofile.setImageResource(R.drawable.user_20190427102423);
							pathAvatar = "";
							avatarUrl = "";
						}
						else{
							
							// When the verification email fails, no profile record is written; the
							// user is signed out and the form is cleared.
							_prog(false, "", "");
							FirebaseAuth.getInstance().signOut();
							avatarBool = false;
							editusername.setText("");
							editemail.setText("");
							editpassword.setText("");
							editnohp.setText("");
							imageprofile.setImageResource(R.drawable.user_20190427102423);
							pathAvatar = "";
							avatarUrl = "";
						}
					}
				});
				}
				else {
					// Creation failure shows Firebase's message and resets the form like the
					// success path.
					_prog(false, "", "");
					_toast(_errorMessage);
					avatarBool = false;
					editusername.setText("");
					editemail.setText("");
					editpassword.setText("");
					editnohp.setText("");
					imageprofile.setImageResource(R.drawable.user_20190427102423);
					pathAvatar = "";
					avatarUrl = "";
				}
			}
		};
		
		// Sign-in only counts when the email is verified. Then the username and email are saved
		// with synchronous commits, any stored "password" key is removed, the record is marked
		// "Sudah" and the screen closes. An unverified account is signed out again.
		_auth_sign_in_listener = new OnCompleteListener<AuthResult>() {
			@Override
			public void onComplete(Task<AuthResult> task) {
				final boolean _success = task.isSuccessful();
				final String _errorMessage = task.getException() != null ? task.getException().getMessage() : "";
				if (_success) {
					if (FirebaseAuth.getInstance().getCurrentUser().isEmailVerified()) {
						Users.edit().putString("username", editusername.getText().toString()).commit();
						Users.edit().putString("email", editemail.getText().toString()).commit();
						Users.edit().remove("password").commit();
						_toast("Selamat datang ".concat(editusername.getText().toString()));
						_prog(false, "", "");
						map = new HashMap<>();
						map.put("verifikasi", "Sudah");
						// The key is read back from preferences written just above, so it equals
						// the typed username that cocok was checked against.
						User.child(Users.getString("username", "")).updateChildren(map);
						map.clear();
						finish();
					}
					else {
						_toast("Anda belum verifikasi email Anda.");
						_prog(false, "", "");
						FirebaseAuth.getInstance().signOut();
					}
				}
				else {
					_toast(_errorMessage);
					_prog(false, "", "");
				}
			}
		};
		
		// Reports the reset-email result and always hides the progress dialog.
		_auth_reset_password_listener = new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				final boolean _success = task.isSuccessful();
				if (_success) {
					_toast("Permintaan kata sandi telah dikirimkan ke email tujuan.");
					_prog(false, "", "");
				}
				else {
					_toast("Permintaan kata sandi gagal.");
					_prog(false, "", "");
				}
			}
		};
	}
	
	/**
	 * Starts in register mode, styles the field rows, wires the password reveal icon and starts
	 * the Done-key timer.
	 */
	private void initializeLogic() {
		setMasuk = 0;
		_statusbar_color("#1565C0");
		_setBackgroundOf(linear3, "#ffffff", "#999999", 3, 15);
		_setBackgroundOf(linear11, "#ffffff", "#999999", 2, 4);
		_setBackgroundOf(linear12, "#ffffff", "#999999", 2, 4);
		_setBackgroundOf(linear13, "#ffffff", "#999999", 2, 4);
		_setBackgroundOf(linear15, "#ffffff", "#999999", 2, 4);
		_touchShowPw(imageshow, editpassword);
		// The colour is passed without '#'; _setImageColor adds it.
		_setImageColor(imageshow, "2196f3");
		_listenerTombol();
	}
	
	@Override
	protected void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
		super.onActivityResult(_requestCode, _resultCode, _data);
		
		switch (_requestCode) {
			case REQ_CD_PICKIMG:
			// Any result other than RESULT_OK leaves the current avatar state unchanged.
			if (_resultCode == Activity.RESULT_OK) {
				ArrayList<String> _filePath = new ArrayList<>();
				if (_data != null) {
					if (_data.getClipData() != null) {
						for (int _index = 0; _index < _data.getClipData().getItemCount(); _index++) {
							ClipData.Item _item = _data.getClipData().getItemAt(_index);
							_filePath.add(FileUtil.convertUriToFilePath(getApplicationContext(), _item.getUri()));
						}
					}
					else {
						_filePath.add(FileUtil.convertUriToFilePath(getApplicationContext(), _data.getData()));
					}
				}
				// For a signed-in user the button becomes "Ganti", offering replacement of the
				// current avatar.
				if (FirebaseAuth.getInstance().getCurrentUser() != null) {
					button2.setText("Ganti");
				}
				// Pipeline: scale to 512 keeping aspect ratio, make square at 512, then crop
				// 500x500 from the centre into crop.jpg. The intermediate files are deleted
				// afterwards, while crop.jpg stays until the upload succeeds.
				FileUtil.resizeBitmapFileRetainRatio(_filePath.get(0), FileUtil.getPackageDataDir(getApplicationContext()).concat("/ava/size.jpg"), 512);
				FileUtil.resizeBitmapFileToSquare(FileUtil.getPackageDataDir(getApplicationContext()).concat("/ava/size.jpg"), FileUtil.getPackageDataDir(getApplicationContext()).concat("/ava/square.jpg"), 512);
				FileUtil.cropBitmapFileFromCenter(FileUtil.getPackageDataDir(getApplicationContext()).concat("/ava/square.jpg"), FileUtil.getPackageDataDir(getApplicationContext()).concat("/ava/crop.jpg"), 500, 500);
				imageprofile.setImageBitmap(FileUtil.decodeSampleBitmapFromPath(FileUtil.getPackageDataDir(getApplicationContext()).concat("/ava/crop.jpg"), 1024, 1024));
				pathAvatar = FileUtil.getPackageDataDir(getApplicationContext()).concat("/ava/crop.jpg");
				FileUtil.deleteFile(FileUtil.getPackageDataDir(getApplicationContext()).concat("/ava/size.jpg"));
				FileUtil.deleteFile(FileUtil.getPackageDataDir(getApplicationContext()).concat("/ava/square.jpg"));
				avatarBool = true;
				// Rounds the bitmap just set on the view; _roundImage needs a BitmapDrawable,
				// which setImageBitmap provides.
				_roundImage(imageprofile, 0);
			}
			break;
			default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back closes the screen directly.
		finish();
	}
	
	@Override
	protected void onDestroy() {
		// Stops the 100 ms timer and detaches the database listener so neither calls into this
		// destroyed activity.
		super.onDestroy();
		_timer.cancel();
		User.removeEventListener(_User_child_listener);
	}
	
	//custom function
	private void _setBackgroundOf (final View _v, final String _color, final String _strokeColor, final double _strokeSize, final double _radius) {
		// Stroke width and corner radius are in pixels and truncated to int.
		int _stroke = (int)_strokeSize; int _solidColor = Color.parseColor(_color); int _strokeColour = Color.parseColor(_strokeColor);
		android.graphics.drawable.GradientDrawable _background = new android.graphics.drawable.GradientDrawable(); _background.setColor(_solidColor); _background.setCornerRadius((int)_radius); _background.setStroke(_stroke, _strokeColour); _v.setBackground(_background);
	}
	
	
	/**
	 * One dialog per activity: shows update its title and message, and a hide before any show does
	 * nothing.
	 */
	private void _prog (final boolean _show, final String _title, final String _message) {
		
		if(_show){
			if(prog == null){
				
				prog = new ProgressDialog(this);
				
				prog.setMax(100);
				prog.setIndeterminate(true);
				prog.setCancelable(false);
				prog.setCanceledOnTouchOutside(false);
			}				prog.setTitle(_title);
			prog.setMessage(_message);
			prog.show();
		}
		else{
			if(prog == null){
				// pass
			}
			else{
				prog.dismiss();
			}
		}
	}
	
	
	private void _networkConnected () {
		// A network that is still connecting also counts as connected.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo(); connected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
	}
	
	
	private void _toast (final String _konten) {
		// Inflates the custom toast layout and gives it a white rounded background with a blue 2
		// px stroke.
		View _view  = getLayoutInflater().inflate( R.layout.toast , null); TextView _tv = _view.findViewById( R.id.textview1 ); LinearLayout _baseLayout = _view.findViewById( R.id.linear1 ); _tv.setText(_konten); Toast _toast = new Toast(getApplicationContext()); _toast.setDuration(Toast.LENGTH_SHORT); _toast.setView(_view); android.graphics.drawable.GradientDrawable _background = new android.graphics.drawable.GradientDrawable(); 
		int _solidVal = Color.parseColor("#ffffff"); 
		int _strokeVal = Color.parseColor("#1565c0"); 
		 float _radiusVal = 50; _background.setColor(_solidVal); _background.setCornerRadius( _radiusVal ); _background.setStroke( 2 , _strokeVal ); 
		_baseLayout.setBackground(_background);
				_toast.show();
	}
	
	
	private void _extra () {
	}
	
	
	/**
	 * Returns a new ARGB_8888 bitmap of the same size. An opaque rounded rectangle is drawn first,
	 * then SRC_IN keeps source pixels only where that shape is, leaving the corners transparent.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888); 
		
		Canvas canvas = new Canvas(output); 
		
		final int color = 0xff424242; 
		
		Paint paint = new Paint(); 
		
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); 
		
		final RectF rectF = new RectF(rect); 
		
		final float roundPx = pixels; 
		
		paint.setAntiAlias(true); 
		
		canvas.drawARGB(0, 0, 0, 0); 
		
		paint.setColor(color); 
		
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint); 
		
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)); 
		
		canvas.drawBitmap(bitmap, rect, rect, paint); 
		
		return output; 
	} 
	
	
	
	/**
	 * The corner radius is fixed at 360 px here, whatever _radius holds. A view whose drawable is
	 * not a BitmapDrawable would fail the cast.
	 */
	private void _roundImage (final ImageView _image, final double _radius) {
		Bitmap bitmap = ((BitmapDrawable)_image.getDrawable()).getBitmap(); 
		Bitmap roundedBitmap = getRoundedCornerBitmap(bitmap, 360); 
		_image.setImageBitmap(roundedBitmap);
	}
	
	
	/**
	 * Clearing the translucent flag and enabling system-bar drawing lets setStatusBarColor take
	 * effect.
	 */
	private void _statusbar_color (final String _color) {
		Window window = this.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(Color.parseColor(_color));
	}
	
	
	private void _setImageColor (final ImageView _img, final String _color) {
		_img.getDrawable().setColorFilter(Color.parseColor("#" + _color), PorterDuff.Mode.SRC_IN);
	}
	
	
	/**
	 * Press shows the password as plain text and release masks it again. The typeface is reset
	 * each time so the font stays the same in both states. Other actions, such as cancel, return
	 * false and change nothing.
	 */
	private void _touchShowPw (final View _v, final TextView _tx) {
		_v.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					
					//show password
					
					_tx.setInputType(InputType.TYPE_CLASS_TEXT);
					_tx.setTypeface(Typeface.DEFAULT);
					
					return true;
					
					case MotionEvent.ACTION_UP:
					
					_tx.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					_tx.setTypeface(Typeface.DEFAULT);
					
					return true;
				}
				return false;
			}
		});
	}
	
	
	/**
	 * Checks run in order and the first failure shows its message. The three mode blocks are
	 * separate ifs, but none changes setMasuk, so only one runs.
	 */
	private void _tombol () {
		_networkConnected();
		if (connected) {
			if (setMasuk == 0) {
				if (boolUsername) {
					if (boolEmail) {
						if (boolSandi) {
							if (boolNohp) {
								// The username must not be in liststring. Only the avatar upload
								// starts here; account creation follows in the upload success
								// listener.
								if (!liststring.contains(editusername.getText().toString())) {
									if (avatarBool) {
										Avatar.child(editusername.getText().toString()).putFile(Uri.fromFile(new File(pathAvatar))).addOnSuccessListener(_Avatar_upload_success_listener).addOnFailureListener(_Avatar_failure_listener).addOnProgressListener(_Avatar_upload_progress_listener);
										_prog(true, "Mengirim Avatar", "Tunggu sebentar...");
									}
									else {
										_toast("Avatar belum dipilih.");
									}
								}
								else {
									_toast("Nama pengguna sudah terdaftar, cari yang lebih unik.");
								}
							}
							else {
								_toast("Nomor telepon harus lebih dari 10 digit.");
							}
						}
						else {
							_toast("Kata sandi kurang dari 8 huruf!");
						}
					}
					else {
						_toast("Email kosong!");
					}
				}
				else {
					_toast("Nama pengguna kurang dari 6 huruf!");
				}
			}
			if (setMasuk == 1) {
				// Login needs username, email and password flags, and also cocok, so the email
				// must belong to the typed username's record.
				if (boolUsername && (boolEmail && boolSandi)) {
					if (cocok) {
						auth.signInWithEmailAndPassword(editemail.getText().toString(), editpassword.getText().toString()).addOnCompleteListener(this, _auth_sign_in_listener);
						_prog(true, "Memuat", "Tunggu sebentar...");
						// Detaching after sign-in starts freezes cocok and liststring for this
						// attempt.
						User.removeEventListener(_User_child_listener);
					}
					else {
						_toast("Nama pengguna salah.");
					}
				}
				else {
					_toast("Ada bidang yang kosong.");
				}
			}
			if (setMasuk == 2) {
				if (boolEmail) {
					// Reset needs only a non-empty email.
					auth.sendPasswordResetEmail(editemail.getText().toString()).addOnCompleteListener(_auth_reset_password_listener);
					_prog(true, "Memuat", "Tunggu sebentar...");
				}
				else {
					_toast("Ada bidang yang kosong.");
				}
			}
		}
		else {
			_toast("Tidak ada koneksi internet!");
		}
	}
	
	
	/**
	 * Every 100 ms, on the UI thread, attaches a Done-key handler to the last field of the current
	 * mode's form. Handlers set for earlier modes stay on their fields, and each calls _tombol,
	 * which branches on the current mode anyway.
	 */
	private void _listenerTombol () {
		timeout = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (setMasuk == 0) {
							editnohp.setOnEditorActionListener(new TextView.OnEditorActionListener() {
								@Override
								public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
									boolean handled = false;
									if (actionId == EditorInfo.IME_ACTION_DONE) {
										_tombol();
										handled = true;
									}
									return handled;
								}
							});
						}
						if (setMasuk == 1) {
							editpassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
								@Override
								public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
									boolean handled = false;
									if (actionId == EditorInfo.IME_ACTION_DONE) {
										_tombol();
										handled = true;
									}
									return handled;
								}
							});
						}
						if (setMasuk == 2) {
							editemail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
								@Override
								public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
									boolean handled = false;
									if (actionId == EditorInfo.IME_ACTION_DONE) {
										_tombol();
										handled = true;
									}
									return handled;
								}
							});
						}
					}
				});
			}
		};
		// First run is immediate, then every 100 ms until onDestroy cancels the timer.
		_timer.scheduleAtFixedRate(timeout, 0, 100);
	}
	
	
	@Deprecated
	public void showMessage(String _s) {
		Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
	}
	
	@Deprecated
	public int getLocationX(View _v) {
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[0];
	}
	
	@Deprecated
	public int getLocationY(View _v) {
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[1];
	}
	
	@Deprecated
	public int getRandom(int _min, int _max) {
		Random random = new Random();
		return random.nextInt(_max - _min + 1) + _min;
	}
	
	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		ArrayList<Double> _result = new ArrayList<Double>();
		SparseBooleanArray _arr = _list.getCheckedItemPositions();
		for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
			if (_arr.valueAt(_iIdx))
			_result.add((double)_arr.keyAt(_iIdx));
		}
		return _result;
	}
	
	@Deprecated
	public float getDip(int _input){
		// Converts dp to pixels with the current display density.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _input, getResources().getDisplayMetrics());
	}
	
	@Deprecated
	public int getDisplayWidthPixels(){
		return getResources().getDisplayMetrics().widthPixels;
	}
	
	@Deprecated
	public int getDisplayHeightPixels(){
		return getResources().getDisplayMetrics().heightPixels;
	}
	
}
