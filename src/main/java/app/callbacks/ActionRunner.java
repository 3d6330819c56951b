/*
 * Runs one user action, chosen by a numeric id, against a MainActivity and the shared BoxitApp
 * state it holds. Each instance is bound to one activity and one id, and run() switches on that
 * id. Some cases read input fields, check them, write message and isError, and then call
 * notifyListeners() or updateViews() so the screen shows the result. Others pass the work to app methods,
 * confirmation dialogs or the app's executor. Because it reads views and shows dialogs and toasts,
 * Android requires it to run on the main thread.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.Toast;

import app.api.BoxitApi;
import app.util.AppUtils;
import app.util.ComposeState;
import app.util.UrlRules;

import com.selvalor.boxit.BoxitApp;
import com.selvalor.boxit.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActionRunner implements Runnable {
		/**
		 * actionId selects the switch case, and any id without its own case falls through to
		 * printNext().
		 */
		public final int actionId; public final MainActivity activity;
		public ActionRunner(MainActivity activity, int actionId) { this.actionId = actionId; this.activity = activity; }
		@Override public final void run() {
			MainActivity a = activity;
			switch (actionId) {
				case 0: // open the WhatsApp link
					if (AppUtils.isWhatsAppLink(a.app.waLink)) {
						// Both flags are set before the external view intent is launched, so they
						// are already in place once the activity is left, with the timestamp reset
						// to 0.
						a.app.waSent = true;
						a.app.waSentAt = 0;
						try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(a.app.waLink))); }
						catch (ActivityNotFoundException e) {
							a.app.message = "واتساب مش مثبّت — اضغط «ابعتولي الرمز» أو ابعت الرسالة من جهاز تاني";
							a.app.isError = true;
							a.updateViews();
						}
					}
					break;
				case 1: { // continue setup with the entered name
					BoxitApp s = a.app;
					String name = a.nameInput.getText().toString();
					// The tap is ignored while a setup request is busy or when signupToken is
					// empty, so a repeated tap sends nothing.
					if (!s.requestPending && !s.signupToken.isEmpty()) {
						boolean restaurant = AppUtils.isRestaurantRole(s.roleHint);
						if (!AppUtils.isValidName(name)) {
							s.message = restaurant ? "اكتب اسم المطعم (٢–٦٠ حرفاً بلا أرقام طويلة)"
									: "اكتب اسمك (٢–٦٠ حرفاً بلا أرقام طويلة)";
							s.isError = true;
							s.notifyListeners();
						} else {
							s.signupName = name.trim();
							// Restaurant roles move to setup step 1 to enter location and address,
							// while other roles submit an empty address at once and skip that
							// step.
							if (restaurant) {
								// restaurants still have to set their location and address
								s.signupStep = 1;
								s.message = "حدّد موقع مطعمك بالـGPS واكتب عنوان يفهمه الكابتن";
								s.isError = false;
								s.notifyListeners();
							} else {
								s.signup("");
							}
						}
					}
				} break;
				case 2: a.app.signup(a.addressInput.getText().toString()); break;
				case 3: a.openUrl(UrlRules.buildAllowedUrl("https://wallet.example", "/cb/#/selvalor-delegate")); break;
				case 4: a.openUrl(a.app.referralLink()); break;
				case 5: a.checkCameraPermission(); break;
				// The code is copied only when one is saved, and the toast still shows if the
				// clipboard service came back null.
				case 6: if (!a.app.receiveToken.isEmpty()) {
					ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
					if (clipboard != null) {
						clipboard.setPrimaryClip(ClipData.newPlainText("رمز محفظتي", a.app.receiveToken));
					}
					Toast.makeText(a, "نُسخ الرمز ✅", Toast.LENGTH_SHORT).show();
				} break;
				case 7: a.app.startSend("", false); break;
				case 8: a.startCamera(); break;
				case 9: a.pasteFromClipboard(a.recipientCodeInput); break;
				case 10: a.app.verifyRecipient(a.recipientCodeInput.getText().toString()); break;
				case 11: { // sendPoints → confirmation dialog
					// The text is parsed within minAmount and maxAmount, and a result of zero or
					// less sends the raw text straight to saveWalletIntent with no confirmation. For
					// example, a parsed 1500 opens the dialog with formatThousands(1500) and the
					// recipient's name.
					long ptsVal = AppUtils.parseBoundedLong(a.pointsInput.getText().toString(),
							a.app.minAmount, a.app.maxAmount);
					if (ptsVal <= 0) { a.app.saveWalletIntent(a.pointsInput.getText().toString(), a.sendNoteInput.getText().toString()); break; }
					new android.app.AlertDialog.Builder(a).setTitle("تأكيد التحويل")
						.setMessage("تحويل " + AppUtils.formatThousands(ptsVal) + " نقاط كاش باك إلى " + a.app.recipientName + "؟ لا يمكن التراجع عنه.")
						.setPositiveButton("نعم، حوّل", new DialogClickHandler(a, 0)).setNegativeButton("إلغاء", null).show();
				} break;
				case 12: a.requestLocationPermission(); break;
				case 13: a.pasteFromClipboard(a.referralInput); break;
				case 14: a.app.requestCode("", a.phoneInput.getText().toString(), false); break;
				case 15: a.updateViews(); break;
				case 16: { // confirm the 6-digit code
					ComposeState c = a.app.compose;
					// This needs step 1 and exactly six ASCII digits. Step becomes 2 before
					// verifyCode runs, so a second tap fails the step check and does not verify
					// again.
					if (c.step == 1 && c.text.matches("[0-9]{6}")) { c.step = 2; c.view.app.verifyCode(c.text); }
				} break;
				case 17: a.app.requestCode(a.app.enteredName, a.app.phone, false); break; // resendCode
				case 18: a.app.sendLocation("auto"); break;
				case 19: a.loadHistory(a.historyWeeks.size()); break;
				// The drawer is closed before the action so the screen behind it is visible.
				case 20: a.sideDrawer.hide(); a.app.receiveMoney(); break; // side menu: receive
				case 21: a.sideDrawer.hide(); a.checkCameraPermission(); break; // side menu: scan → send
				case 22: // side menu: cashout
					a.sideDrawer.hide();
					new android.app.AlertDialog.Builder(a).setTitle("سحب الرصيد")
						.setMessage("السحب النقدي يتم عن طريق الإدارة. تواصل مع الإدارة وحدد المبلغ، ويتسجل بسجل محفظتك.")
						.setPositiveButton("حسناً", null).show();
					break;
				case 23: { // saveProfile
					BoxitApp s = a.app;
					String name = a.profileNameInput.getText().toString();
					String address = a.profileAddressInput.getText().toString();
					// Saving needs a login and loaded dispatch.state, and it is skipped while a
					// save is already pending.
					if (!s.hasSession() || s.dispatch.state == null || s.profileSaving) break;
					boolean restaurant = AppUtils.isRestaurantRole(s.role);
					String cleanName = name == null ? "" : name.trim();
					String cleanAddress = address == null ? "" : address.trim();
					if (!AppUtils.isValidName(cleanName)) {
						s.message = restaurant ? "اكتب اسم المطعم (٢–٦٠ حرفاً بلا أرقام طويلة)"
								: "اكتب اسمك (٢–٦٠ حرفاً بلا أرقام طويلة)";
						s.isError = true;
						s.notifyListeners();
						break;
					}
					org.json.JSONObject payload = BoxitApi.jsonOf("name", cleanName);
					try {
						// Address and location are added only for restaurant roles when
						// needsStore is set, and an empty address is left out of the payload.
						if (restaurant && s.needsStore && !cleanAddress.isEmpty()) {
							payload.put("address", cleanAddress);
						}
						if (restaurant && s.needsStore && s.lastLocation != null) {
							payload.put("location", BoxitApi.locationToJson(s.lastLocation, SystemClock.elapsedRealtimeNanos()));
						}
					} catch (org.json.JSONException e) { throw new IllegalArgumentException(e); }
					// The token and version are captured now, so the background task sends the
					// values that were current when the user tapped save.
					String token = s.sessionToken; long version = s.generation;
					// saving is set before the task is queued, so the guard above rejects further
					// taps until saving is reset.
					s.profileSaving = true; s.message = "جارٍ الحفظ…"; s.isError = false; s.notifyListeners();
					s.executor.execute(new ApiRequestTask(s, payload, token, version, cleanName));
				} break;
				case 24: a.app.sendLocation("auto"); break;
				default: a.printNext(); break;
			}
		}
	}
