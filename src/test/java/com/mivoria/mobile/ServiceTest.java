/*
 * Robolectric tests that drive the service-request screen through its views against the local stub
 * server, then check toasts, dialogs, the data source's stored request and the server's job
 * record. The helpers chain together: open builds the launcher, picks a menu item and builds the
 * screen from the intent the launcher started; click, answer and yes act on that screen and then
 * drain the main looper. request and confirmed combine them into whole steps. Background work runs
 * inline and the stub server is started before each test, so an idle after each action makes its
 * result visible to the asserts.
 */
package com.mivoria.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.cinix.mobile.record.R;
import com.mivoria.mobile.audio.graphics.AudioMainActivity;
import com.mivoria.mobile.audio.util.AudioUtils;
import com.mivoria.mobile.common.CinixApplication;
import com.mivoria.mobile.common.database.CinixDataSource;
import com.mivoria.mobile.service.AudioServiceProcessActivity;
import com.mivoria.mobile.service.ServiceProcess;
import com.mivoria.mobile.service.async.ServiceRemoteHub;
import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubserver.ServiceHandler;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ServiceTest {
	/**
	 * User token saved as the signed-in setting before a request; the server accepts it, unlike
	 * the token "nobody" in requestChecks, which ends in "Error: Server failed".
	 */
	private static final String TOKEN = "5f2c9a71";
	/**
	 * One day in milliseconds (24 * 60 * 60 * 1000), added to the current time to build deadlines.
	 */
	private static final long DAY = 86400000L;
	private CinixApplication app;
	/**
	 * The screen most recently built by open; click, answer, yes, paymentInfo and viewed all act
	 * on it.
	 */
	private AudioServiceProcessActivity activity;

	@Before
	public void setUp() throws Exception {
		// The background half of each AsyncTask runs on the calling thread, and its result is
		// posted to the main looper, which idle then drains.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		StubServer.start();
		app = CinixApplication.getInstance();
		// setPaidForTest is static, and advanceSettledThenDeliveredWithRestDue sets it true, so
		// each test starts again with checkouts that answer unpaid.
		PayPal.setPaidForTest(false);
		// Robolectric's MimeTypeMap starts empty; this mapping lets the downloaded .txt delivery
		// and invoice get a MIME type when they are offered to a viewer.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
	}

	/**
	 * Runs everything queued on the main looper, such as posted task results and shown dialogs, so
	 * the next assert sees its effect.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the service screen from the launcher's menu: a new request, or the stored one of the id. */
	private AudioServiceProcessActivity open(int id) {
		AudioMainActivity main = Robolectric.buildActivity(AudioMainActivity.class).setup().get();
		// A negative id picks the new-request item; any other id picks the list of stored
		// requests, which opens a dialog.
		main.onOptionsItemSelected(new RoboMenuItem(id < 0 ? R.id.action_service : R.id.action_service_requests));
		if (id >= 0) {
			// The dialog row clicked is the position of the request in getServiceProcesses.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(
					app.getServiceProcesses().indexOf(app.getServiceProcessById(id)));
		}
		// Robolectric only records the activity the launcher started, so the screen is built by
		// hand from that recorded intent.
		activity = Robolectric.buildActivity(AudioServiceProcessActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		idle();
		return activity;
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private void answer(Intent data) {
		// Returns data as RESULT_OK to the activity the screen last started (the date or file
		// picker), as if the user had made a choice there.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, data);
		idle();
	}

	private void pickDeadline(long time) {
		click(R.id.editTextDeadlineDate);
		// The date is formatted with the app's own dateFormat, so the screen can parse the same
		// string back.
		answer(new Intent().putExtra("date", AudioUtils.dateFormat.format(time)));
	}

	private void pickFile(File file) {
		click(R.id.buttonChooseFromFile);
		answer(new Intent().putExtra("file_name", file.getPath()));
	}

	private void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Sends a request for a recording of the given seconds, due in the given days, through the screen. */
	private ServiceProcess request(int seconds, int days) throws Exception {
		app.getDataSource().insertOrUpdateSetting(CinixDataSource.SETTING_KEY_TOOL_RECORD_USER_TOKEN, TOKEN);
		open(-1);
		// A silent WAV of seconds * 1000 ms is written into the app's audio directory; for
		// example, 2 s gives 16000 samples, or 32044 bytes with the header.
		pickFile(Wav.write(new File(AudioUtils.getAudioDir(app)), "talk.wav", seconds * 1000, 0));
		pickDeadline(System.currentTimeMillis() + days * DAY);
		click(R.id.buttonSendRequest);
		// The request just sent is taken to be the last entry in the app's list.
		return app.getServiceProcesses().get(app.getServiceProcesses().size() - 1);
	}

	/** Confirms the first quote through the screen. */
	private ServiceProcess confirmed(int seconds) throws Exception {
		ServiceProcess p = request(seconds, 5);
		open(p.getId());
		((ViewGroup) activity.findViewById(R.id.radioGroupQuote)).getChildAt(0).performClick();
		click(R.id.buttonConfirmQuote);
		yes();
		return p;
	}

	/** The info text of the payment step that holds the invoice button. */
	private String paymentInfo() {
		// Climbs two parents from the invoice button to the step view, then reads that step's own
		// info text.
		View step = (View) activity.findViewById(R.id.buttonInvoice).getParent().getParent();
		return ((TextView) step.findViewById(R.id.textViewInfo)).getText().toString();
	}

	private String viewed() throws Exception {
		// The screen offers a downloaded file with an ACTION_VIEW intent; the file at its path is
		// read back as UTF-8 text.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		return new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "UTF-8");
	}

	@Test
	public void requestWithRecordingReachesServerAndIsSaved() throws Exception {
		ServiceProcess p = request(2, 5);
		assertEquals("Service requested successfully", ShadowToast.getTextOfLatestToast());
		assertEquals(p.getIdJob(), app.getDataSource().selectAllServiceProcesses().get(0).getIdJob());
		ServiceHandler.Job job = ServiceHandler.jobs.get(p.getIdJob());
		assertEquals("talk.wav", job.fileName);
		// The upload must have arrived over TLS and carry every byte of the recorded file.
		assertTrue(job.secure);
		assertEquals(new File(p.getFromPath()).length(), job.file.length);
	}

	@Test
	public void quotesArriveThroughRemoteHub() throws Exception {
		// the screen starts the hub once the request is sent
		ServiceProcess p = request(2, 5);
		ServiceProcess stored = app.getDataSource().selectAllServiceProcesses().get(0);
		// The stored request reaches state 3 once the hub has brought its quotes.
		assertEquals(3, stored.getState());
		// the same screen shows them once its Quote step is opened again
		ExpandableListView steps = activity.findViewById(R.id.expandableListService);
		// Group 1 is the Quote step; collapsing it and expanding it again makes the list build the
		// step's views anew from the stored quotes.
		steps.collapseGroup(1);
		steps.expandGroup(1);
		idle();
		assertEquals(2, ((ViewGroup) activity.findViewById(R.id.radioGroupQuote)).getChildCount());
		open(p.getId());
		// A stored request is listed in the dialog as its file name followed by ": Quote".
		assertEquals("talk.wav: Quote", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
		// A delta of 0 demands the exact amounts for a 2 s recording.
		assertEquals(1.20, stored.getListServiceQuotes().get(0).getAmount(), 0);
		assertEquals(1.80, stored.getListServiceQuotes().get(1).getAmount(), 0);
		// A 2 s job asks for no advance; the 60 s jobs below ask for 30%.
		assertEquals(0, stored.getAdvancePaymentRatio());
		// The acknowledgement deadline is saved as a setting whose key ends in the job id.
		assertNotNull(app.getDataSource().selectSettingByKey("service_process_quote_ack_deadline_" + p.getIdJob()));
	}

	@Test
	public void confirmWithoutAdvanceGoesOnToDelivery() throws Exception {
		ServiceProcess p = confirmed(2);
		assertEquals("Quote confirmed!", ShadowToast.getTextOfLatestToast());
		// Index 0 on the server matches the first radio button clicked in confirmed.
		assertEquals(0, ServiceHandler.jobs.get(p.getIdJob()).chosen);
		// nothing in advance: the hub finds the deliverable ready at once
		assertEquals(6, app.getDataSource().selectAllServiceProcesses().get(0).getState());
		// The payment due time is set in the future once the delivery is ready.
		assertTrue(p.getPaymentDue() > System.currentTimeMillis());
	}

	@Test
	public void denyCancelsRequest() throws Exception {
		ServiceProcess p = request(2, 5);
		open(p.getId());
		click(R.id.buttonDenyQuote);
		yes();
		assertEquals("Quote denied!", ShadowToast.getTextOfLatestToast());
		// State -3 marks a denied request in the database.
		assertEquals(-3, app.getDataSource().selectAllServiceProcesses().get(0).getState());
		assertTrue(ServiceHandler.jobs.get(p.getIdJob()).denied);
	}

	@Test
	public void deliveryDownloadsAndIsOfferedToViewer() throws Exception {
		ServiceProcess p = confirmed(2);
		open(p.getId());
		click(R.id.buttonDownloadAndOpen);
		assertTrue(viewed().startsWith("Job " + p.getIdJob() + ": transcription of talk.wav"));
		// Only the file name job_<id>.txt is stored as the target path, not a full path.
		assertEquals("job_" + p.getIdJob() + ".txt", app.getDataSource().selectAllServiceProcesses().get(0).getToPath());
	}

	@Test
	public void invoiceDownloads() throws Exception {
		ServiceProcess p = confirmed(2);
		open(p.getId());
		// With no advance, the full price is due: net 1.20 plus 19% VAT 0.228, rounded to 0.23,
		// gives 1.43. The split removes the part from ", payment due" on.
		assertEquals("Payment after delivery: 100% of the full price, Amount: EUR 1.43 (incl. VAT EUR 0.23)",
				paymentInfo().split(", payment due")[0]);
		click(R.id.buttonInvoice);
		// The invoice prints the net as 1.2 without padding, while the VAT and total keep two
		// decimals.
		assertTrue(viewed().contains("Net: EUR 1.2\nVAT 19%: EUR 0.23\nTotal: EUR 1.43"));
	}

	private void pay() throws Exception {
		View button = null;
		// The checkout button shows up as the first child of the action panel only after work that
		// a single idle does not finish, so the loop sleeps and drains the looper up to 300 times
		// (about 3 s).
		for (int i = 0; i < 300 && button == null; i++) {
			Thread.sleep(10);
			idle();
			ViewGroup panel = activity.findViewById(R.id.linearLayoutAction);
			button = panel.getChildCount() > 0 ? panel.getChildAt(0) : null;
		}
		assertTrue(button instanceof CheckoutButton);
		button.performClick();
		Intent checkout = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Creating the stub checkout activity makes it tell the delegate and set its result code
		// at once, paid or unpaid as setPaidForTest chose.
		PayPalActivity paying = Robolectric.buildActivity(PayPalActivity.class, checkout).create().get();
		// That result code is handed back to the screen as the answer to its checkout request.
		shadowOf(activity).receiveResult(checkout, shadowOf(paying).getResultCode(), null);
		idle();
	}

	@Test
	public void paymentIsAnsweredUnpaid() throws Exception {
		ServiceProcess p = confirmed(60);
		// A 60 s job needs an advance, so confirming stops at state 4 instead of going on to
		// delivery.
		assertEquals(4, p.getState());
		open(p.getId());
		pay();
		assertEquals("CANCELED", AudioServiceProcessActivity.resultTitle);
		// A cancelled checkout leaves the request waiting at state 4.
		assertEquals(4, app.getDataSource().selectAllServiceProcesses().get(0).getState());
		assertTrue(ServiceHandler.jobs.get(p.getIdJob()).lastPayment.startsWith("1"));
	}

	@Test
	public void advanceSettledThenDeliveredWithRestDue() throws Exception {
		ServiceProcess p = confirmed(60);
		assertEquals(12.00, p.getSelectedServiceQuote().getAmount(), 0);
		open(p.getId());
		// 30% of 12.00 is 3.60 net; 19% VAT of that is 0.684, rounded to 0.68, for 4.28 in all.
		assertEquals("Advance payment: 30% of the full price, Amount: EUR 4.28 (incl. VAT EUR 0.68)",
				paymentInfo());
		// From here on the stub checkout answers RESULT_OK.
		PayPal.setPaidForTest(true);
		pay();
		assertEquals(5, app.getDataSource().selectAllServiceProcesses().get(0).getState());
		assertTrue(ServiceHandler.jobs.get(p.getIdJob()).advancePaid);
		// The hub is started again by hand so it polls once more and moves the request from state
		// 5 to state 6.
		ServiceRemoteHub.start();
		idle();
		assertEquals(6, app.getDataSource().selectAllServiceProcesses().get(0).getState());
		open(p.getId());
		// The remaining 70% is 8.40 net plus 1.596 VAT, rounded to 1.60, for exactly 10.00.
		assertTrue(paymentInfo().contains("70% of the full price, Amount: EUR 10.00 (incl. VAT EUR 1.60)"));
	}

	@Test
	public void requestChecks() throws Exception {
		Robolectric.buildActivity(AudioMainActivity.class).setup().get().onOptionsItemSelected(
				new RoboMenuItem(R.id.action_service_requests));
		// With no stored requests, the list item shows a toast instead of a dialog.
		assertEquals("No service requests stored", ShadowToast.getTextOfLatestToast());
		open(-1);
		click(R.id.buttonSendRequest);
		assertEquals("Not signed in", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// This token passes the local sign-in check, but the server refuses it further down.
		app.getDataSource().insertOrUpdateSetting(CinixDataSource.SETTING_KEY_TOOL_RECORD_USER_TOKEN, "nobody");
		click(R.id.buttonSendRequest);
		assertEquals("File not selected", ShadowToast.getTextOfLatestToast());
		pickFile(Wav.write(new File(AudioUtils.getAudioDir(app)), "a.wav", 100, 0));
		click(R.id.buttonSendRequest);
		assertEquals("Deadline not set", ShadowToast.getTextOfLatestToast());
		// A deadline one day in the past is set but rejected.
		pickDeadline(System.currentTimeMillis() - DAY);
		click(R.id.buttonSendRequest);
		assertEquals("Deadline invalid", ShadowToast.getTextOfLatestToast());
		pickDeadline(System.currentTimeMillis() + DAY);
		((EditText) activity.findViewById(R.id.editTextInstruction)).setText(new String(new char[4097]));
		click(R.id.buttonSendRequest);
		assertEquals("Max. 4096 characters allowed for message", ShadowToast.getTextOfLatestToast());
		((EditText) activity.findViewById(R.id.editTextInstruction)).setText("");
		click(R.id.buttonSendRequest);
		assertEquals("Error: Server failed", ShadowToast.getTextOfLatestToast());
		// an unknown token is refused by the server, the edited request is kept
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ServiceProcess stored = app.getDataSource().selectAllServiceProcesses().get(0);
		assertEquals(1, stored.getState());
		// The language is changed on the in-memory request, which the reopened screen then reads
		// and rejects before any sending.
		app.getServiceProcessById(stored.getId()).setFromLang(ServiceProcess.NUM_LANG_SUPPORTED + 1);
		open(stored.getId());
		click(R.id.buttonSendRequest);
		assertEquals("Language not supported.", ShadowToast.getTextOfLatestToast());
	}
}
