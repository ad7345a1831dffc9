/*
 * Holds one service order: its type, languages, source file, deadline, instructions, server token
 * and job id, the quotes offered and the one chosen, the payment terms and the downloaded result.
 * Deadline date and time are edited separately and recombined through shared formatters, and a
 * deadline of 0 means unset and shows as the current moment. setQuotes parses the server's quote
 * text into ServiceQuote objects, and the selection is an index into that list.
 */
package com.mivoria.mobile.service;

import com.mivoria.mobile.audio.util.AudioUtils;
import com.mivoria.mobile.common.CinixApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A service order. States: 0 new, 1 editing, 2 requested, 3 quoted, 4 confirmed (advance due),
 * 5 waiting for delivery, 6 delivered (final payment due), 7 paid; a denied one turns negative.
 */
public class ServiceProcess {
	public static final int NUM_LANG_SUPPORTED = 6;
	/**
	 * typeDesc and serviceID are parallel arrays: the same index describes and codes one service
	 * type.
	 */
	public static final String[] typeDesc = { "Speech2Text (Transcription)", "Text2Speech (Natural Voice)",
			"Text2Text (Translation)" };
	public static final String[] serviceID = { "S2T", "T2S", "T2T" };

	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("kk:mm");

	private int id = -1;
	private int state = 0;
	private int type = 1;
	private int fromLang = 1;
	private int toLang = 2;
	private String fromPath = "";
	private long deadline = 0;
	private String instruction = "";
	private String token = "";
	private int idJob = 0;
	private String quotes = "";
	private ArrayList<ServiceQuote> listServiceQuotes = new ArrayList<ServiceQuote>();
	/**
	 * -1 means no quote is chosen.
	 */
	private int indexQuoteSelected = -1;
	/**
	 * 0 means no advance; ServiceConfirmQuoteTask then moves the order straight to state 5.
	 */
	private int advancePaymentRatio = 0;
	private double taxRate = 0;
	private long paymentDue = 0;
	private String toPath = "";

	/**
	 * The languages, the last entry standing for one not supported.
	 */
	public static ArrayList<String> getListSupportedLanguages() {
		return new ArrayList<String>(Arrays.asList("English", "German", "French", "Spanish", "Italian",
				"Chinese", "Other (not supported)"));
	}

	/**
	 * Where deliverables and invoices are downloaded to.
	 */
	public static String getToPathRoot() {
		// The "service" folder sits beside the audio folder, inside its parent; for an audio
		// folder /a/b/audio it is /a/b/service.
		File dir = new File(new File(AudioUtils.getAudioDir(CinixApplication.getInstance())).getParentFile(),
				"service");
		// mkdirs creates the folder when it is missing; its result is not checked, so the path is
		// returned either way.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public String getInvoiceName(boolean advance) {
		// With idJob 42 this gives invoice_42_advance.txt for the advance and invoice_42_final.txt
		// otherwise.
		return "invoice_" + idJob + (advance ? "_advance" : "_final") + ".txt";
	}

	public boolean isFromLangSupported() {
		// True only for 1 through NUM_LANG_SUPPORTED, so 0, 7 or any negative value fails.
		return fromLang >= 1 && fromLang <= NUM_LANG_SUPPORTED;
	}

	public boolean isToLangSupported() {
		return toLang >= 1 && toLang <= NUM_LANG_SUPPORTED;
	}

	public String getDeadlineDate() {
		return AudioUtils.dateFormat.format(deadline == 0 ? System.currentTimeMillis() : deadline);
	}

	public String getDeadlineTime() {
		return timeFormat.format(deadline == 0 ? System.currentTimeMillis() : deadline);
	}

	public void setDeadlineDate(String date) {
		// Keeps the current time part; with a deadline of 0 that is the current clock time, so a
		// date set on a new order takes the time of now.
		setDeadline(date + " " + getDeadlineTime());
	}

	public void setDeadlineTime(String time) {
		setDeadline(getDeadlineDate() + " " + time);
	}

	/**
	 * Parses with AudioUtils.dateFormatEvent; if the string does not parse, the deadline resets to
	 * 0.
	 */
	private void setDeadline(String dateTime) {
		try {
			deadline = AudioUtils.dateFormatEvent.parse(dateTime).getTime();
		} catch (Exception e) {
			deadline = 0;
		}
	}

	/**
	 * The quotes as the server sends them, one "title=..#currency=..#amount=..#info=..#" a line.
	 */
	public void setQuotes(String quotes) {
		this.quotes = quotes;
		// The old list is cleared first, so the list follows the last text given. If an amount is
		// not a number, parseDouble throws and the list keeps only the quotes before that line.
		listServiceQuotes.clear();
		for (String line : quotes.split("\n")) {
			if (line.trim().equals("")) {
				continue;
			}
			ServiceQuote sq = new ServiceQuote();
			// For example "title=Basic#currency=EUR#amount=12.5#info=x#" fills all four fields.
			// Only the first '=' splits a pair, so a value may hold '='. Pairs without '=' and
			// unknown keys are skipped, and a line with none of the keys still adds an empty
			// quote.
			for (String pair : line.split("#")) {
				int equalPos = pair.indexOf("=");
				if (equalPos < 0) {
					continue;
				}
				String what = pair.substring(0, equalPos);
				String value = pair.substring(equalPos + 1);
				if (what.equals("title")) {
					sq.setTitle(value);
				} else if (what.equals("currency")) {
					sq.setCurrency(value);
				} else if (what.equals("amount")) {
					sq.setAmount(Double.parseDouble(value));
				} else if (what.equals("info")) {
					sq.setInfo(value);
				}
			}
			listServiceQuotes.add(sq);
		}
	}

	public String getQuotes() {
		return quotes;
	}

	public ArrayList<ServiceQuote> getListServiceQuotes() {
		return listServiceQuotes;
	}

	public ServiceQuote getSelectedServiceQuote() {
		// Null when nothing is chosen, or when the index is past a list that setQuotes shortened.
		return indexQuoteSelected >= 0 && indexQuoteSelected < listServiceQuotes.size()
				? listServiceQuotes.get(indexQuoteSelected) : null;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getFromLang() {
		return fromLang;
	}

	public void setFromLang(int fromLang) {
		this.fromLang = fromLang;
	}

	public int getToLang() {
		return toLang;
	}

	public void setToLang(int toLang) {
		this.toLang = toLang;
	}

	public String getFromPath() {
		return fromPath;
	}

	public void setFromPath(String fromPath) {
		this.fromPath = fromPath;
	}

	public long getDeadline() {
		return deadline;
	}

	public void setDeadline(long deadline) {
		this.deadline = deadline;
	}

	public String getInstruction() {
		return instruction;
	}

	public void setInstruction(String instruction) {
		this.instruction = instruction;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public int getIdJob() {
		return idJob;
	}

	public void setIdJob(int idJob) {
		this.idJob = idJob;
	}

	public int getIndexQuoteSelected() {
		return indexQuoteSelected;
	}

	public void setIndexQuoteSelected(int indexQuoteSelected) {
		this.indexQuoteSelected = indexQuoteSelected;
	}

	public int getAdvancePaymentRatio() {
		return advancePaymentRatio;
	}

	public void setAdvancePaymentRatio(int advancePaymentRatio) {
		this.advancePaymentRatio = advancePaymentRatio;
	}

	public double getTaxRate() {
		return taxRate;
	}

	public void setTaxRate(double taxRate) {
		this.taxRate = taxRate;
	}

	public long getPaymentDue() {
		return paymentDue;
	}

	public void setPaymentDue(long paymentDue) {
		this.paymentDue = paymentDue;
	}

	public String getToPath() {
		return toPath;
	}

	public void setToPath(String toPath) {
		this.toPath = toPath;
	}
}
