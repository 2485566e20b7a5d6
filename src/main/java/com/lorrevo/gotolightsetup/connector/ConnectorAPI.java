/*
 * Client for the GotoLight server's JSON API, covering stockrooms, areas, positions, LED issues,
 * roles and direct LED commands. Each public call starts from generatePostParams, which puts the
 * install's Owner ID first, then adds its own fields and passes the map to postRequest, which
 * POSTs it as JSON with Basic authentication. The reply is either checked for a "Result" of "OK"
 * or turned by Gson into model arrays. The StartTask_ methods run some calls on the AsyncTask
 * serial executor, and the shared m_lastTask lets a non-queued request be dropped while earlier
 * work is still pending. Several calls send m_stockroomName, so setCurrentStockroomName must be
 * called before them.
 */
package com.lorrevo.gotolightsetup.connector;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lorrevo.gotolightsetup.R;
import com.lorrevo.gotolightsetup.model.Area;
import com.lorrevo.gotolightsetup.model.BusController;
import com.lorrevo.gotolightsetup.model.LedIssue;
import com.lorrevo.gotolightsetup.model.Position;
import com.lorrevo.gotolightsetup.model.Stockroom;
import com.lorrevo.gotolightsetup.settings.Settings;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Send request towards GotoLight Server Host
 * 
 */
public class ConnectorAPI
{
	/**
	 * Gson adapter that turns server date strings into Date values; it is registered only where a
	 * response may contain Date fields.
	 */
	class NetDateTimeAdapter extends TypeAdapter<Date> {
		@Override
		public Date read(JsonReader reader) throws IOException {
			// A JSON null is consumed and mapped to a null Date, so the reader stays positioned on
			// the next token.
			if (reader.peek() == JsonToken.NULL) {
				reader.nextNull();
				return null;
			}

			String netDate = reader.nextString();
			String date = null;

			// A value such as "/Date(1234567890000+0100)/" splits on "+" into
			// "/Date(1234567890000" and ")/"; stripping non-digits from the first part leaves
			// "1234567890000", which is read as epoch milliseconds, and the offset after "+" is
			// dropped.
			String[] dateParts = netDate.split("\\+");
			if (dateParts.length > 1)
				date = dateParts[0].replaceAll("[^0-9]", "");
			else {
				// Without a "+", the value is split on "-" instead, so
				// "/Date(1234567890000-0500)/" also keeps only the millisecond part. A leading
				// minus, as in "/Date(-1000)/", leaves "/Date(" in the first part, which has no
				// digits.
				dateParts = netDate.split("-");

				date = dateParts[0].replaceAll("[^0-9]", "");
			}

			// No digits at all, or a digit run too long for a long (NumberFormatException), both
			// give a null Date rather than an error.
			if (!TextUtils.isEmpty(date)) {
				try {
					return new Date(Long.parseLong(date));
				} catch (NumberFormatException e) {
					return null;
				}
			}
			return null;
		}

		@Override
		public void write(JsonWriter writer, Date date) throws IOException {

		}
	}

	/**
	 * Source of the API URL, credentials and install ID, read again on every request, so changes
	 * to the settings apply to the next call.
	 */
	private Settings m_settings = null;
	private Context m_ctx = null;
	/**
	 * Empty until setCurrentStockroomName is called; calls that add StockroomName send whatever
	 * value is current at that moment.
	 */
	private String m_stockroomName = "";

	public void setCurrentStockroomName(String stockroomName) {
		m_stockroomName = stockroomName;
	}

	public ConnectorAPI(Context ctx) {
		m_ctx = ctx;
		m_settings = new Settings(m_ctx);
	}

	/**
	 * Like every boolean call here, it returns true only when the reply's "Result" string is
	 * exactly "OK"; any other value gives false, while a reply without "Result" or one that is not
	 * a JSON object makes JSONObject throw.
	 */
	public boolean RemoveArea(String areaId) throws Exception
	{
		Map<String, Object> params = generatePostParams();
		
		params.put("ID", areaId);
		
		String raw = postRequest("RemoveArea", params);
		
		JSONObject jsonObject = new JSONObject(raw);
		return jsonObject.getString("Result").equals("OK");
	}
	
	public boolean AddArea(String areaName) throws Exception
	{
		Map<String, Object> params = generatePostParams();
		
		params.put("Name", areaName);
		params.put("StockroomName", m_stockroomName);
		
		String raw = postRequest("AddArea", params);

		JSONObject jsonObject = new JSONObject(raw);
		return jsonObject.getString("Result").equals("OK");
	}

	/**
	 * Areas are scoped to the current stockroom name; the reply must be a JSON array of Area
	 * objects.
	 */
	public Area[] GetAreas() throws Exception
	{
		Map<String, Object> params = generatePostParams();
				
		params.put("StockroomName", m_stockroomName);
		
		String raw = postRequest("GetAreas", params);

		Gson gson = new GsonBuilder().create();
		// Gson returns null for an empty response body, so callers may get null as well as an
		// empty array.
		Area[] items = gson.fromJson(raw, Area[].class);

		return items;
	}

	public Position[] GetAllPositions() throws Exception
	{
		Map<String, Object> params = generatePostParams();
		
		params.put("StockroomName", m_stockroomName);
		
		String raw = postRequest("GetAllPositions", params);

		Gson gson = new GsonBuilder().create();
		Position[] items = gson.fromJson(raw, Position[].class);

		return items;
	}

	/**
	 * Sends only the Owner field, so the issue list is not scoped to a stockroom.
	 */
	public LedIssue[] GetPositionsToFix() throws Exception
	{		
		String raw = postRequest("GetPositionsToFix", generatePostParams());

		Gson gson = new GsonBuilder().create();
		LedIssue[] items = gson.fromJson(raw, LedIssue[].class);

		return items;
	}

	/**
	 * The LedIssue object is nested in the parameter map, so Gson writes it as a JSON object
	 * inside the request body.
	 */
	public boolean SetOrUpdatePositionsToFix(LedIssue positionToFix) throws Exception
	{		
		Map<String, Object> params = generatePostParams();
		params.put("LedIssue", positionToFix);

		String raw = postRequest("SetOrUpdatePositionsToFix", params);

		JSONObject jsonObject = new JSONObject(raw);
		return jsonObject.getString("Result").equals("OK");
	}

	public boolean RemovePositionToFix(String positionKey) throws Exception
	{		
		Map<String, Object> params = generatePostParams();
		params.put("PositionKey", positionKey);

		String raw = postRequest("RemovePositionToFix", params);

		JSONObject jsonObject = new JSONObject(raw);
		return jsonObject.getString("Result").equals("OK");
	}

	public Stockroom[] GetStockrooms() throws Exception
	{		
		String raw = postRequest("GetStockrooms", generatePostParams());

		Gson gson = new GsonBuilder().create();
		Stockroom[] items = gson.fromJson(raw, Stockroom[].class);

		return items;
	}

	public boolean AddStockroom(String stockroomName) throws Exception
	{		
		Map<String, Object> params = generatePostParams();
		
		params.put("Name", stockroomName);
		
		String raw = postRequest("AddStockroom", params);

		JSONObject jsonObject = new JSONObject(raw);
		return jsonObject.getString("Result").equals("OK");
	}

	public boolean RemoveStockroom(String stockroomName) throws Exception
	{		
		Map<String, Object> params = generatePostParams();
		
		params.put("Name", stockroomName);
		
		String raw = postRequest("RemoveStockroom", params);

		JSONObject jsonObject = new JSONObject(raw);
		return jsonObject.getString("Result").equals("OK");
	}

	/**
	 * Identifies the stockroom by its former name; m_stockroomName is not changed here, so a
	 * caller using the renamed stockroom must set it again.
	 */
	public boolean RenameStockroom(String formerNameString, String newNameString) throws Exception
	{		
		Map<String, Object> params = generatePostParams();
		
		params.put("NewName", newNameString);
		params.put("FormerName", formerNameString);
		
		String raw = postRequest("RenameStockroom", params);

		JSONObject jsonObject = new JSONObject(raw);
		return jsonObject.getString("Result").equals("OK");
	}


	/**
	 * Takes the stockroom name as an argument instead of using m_stockroomName.
	 */
	public boolean AssignBCToStockroom(String stockroomName, String bcMacAddress) throws Exception
	{		
		Map<String, Object> params = generatePostParams();
		
		params.put("StockroomName", stockroomName);
		params.put("BCMacAddress", bcMacAddress);
	
		String raw = postRequest("AssignBCToStockroom", params);

		JSONObject jsonObject = new JSONObject(raw);
		return jsonObject.getString("Result").equals("OK");
	}

	public String[] GetRoles() throws Exception
	{		
		String raw = postRequest("GetRoles", generatePostParams());

		Gson gson = new GsonBuilder().create();
		String[] items = gson.fromJson(raw, String[].class);

		return items;
	}

	
	/**
	 * Color is sent as six upper-case hex digits. For example, 0xFFFF8000 masked with 0xFFFFFF
	 * gives 0xFF8000 and is sent as "FF8000", while 0xFF is zero-padded to "0000FF". Any alpha
	 * byte is discarded.
	 */
	public boolean ShowOnArea(int AreaID, int Color, int Pixel, int Width, boolean Blink, boolean Persistant, boolean Unreliable) throws Exception
	{
		Map<String, Object> params = generatePostParams();
		
		params.put("AreaID", AreaID);
		params.put("Color", String.format("%06X", (0xFFFFFF & Color)));
		params.put("Pixel", Pixel);
		params.put("Width", Width);
		params.put("Blink", Blink);
		params.put("Persistant", Persistant);
		params.put("Unreliable", Unreliable);
		
		String raw = postRequest("ShowOnArea", params);

		JSONObject jsonObject = new JSONObject(raw);
		return jsonObject.getString("Result").equals("OK");
	}
	
	public boolean AllOff() throws Exception
	{		
		String raw = postRequest("AllOff", generatePostParams());

		JSONObject jsonObject = new JSONObject(raw);
		return jsonObject.getString("Result").equals("OK");
	}

	public boolean TestLC(String LCAddress) throws Exception
	{
		Map<String, Object> params = generatePostParams();
		
		params.put("LCAddress", LCAddress);
		
		String raw = postRequest("TestLC", params);

		JSONObject jsonObject = new JSONObject(raw);
		return jsonObject.getString("Result").equals("OK");
	}

	/**
	 * Uses the same TestLC event as TestLC but leaves out LCAddress, so the body carries only
	 * Owner.
	 */
	public boolean TestAllLC() throws Exception
	{
		String raw = postRequest("TestLC", generatePostParams());

		JSONObject jsonObject = new JSONObject(raw);
		return jsonObject.getString("Result").equals("OK");
	}

	public boolean TestLCOutputs() throws Exception
	{
		String raw = postRequest("TestLCOutputs", generatePostParams());

		JSONObject jsonObject = new JSONObject(raw);
		return jsonObject.getString("Result").equals("OK");
	}


	public boolean VersionLC() throws Exception
	{
		String raw = postRequest("VersionLC", generatePostParams());

		JSONObject jsonObject = new JSONObject(raw);
		return jsonObject.getString("Result").equals("OK");
	}


	/**
	 * Same parameters as ShowOnArea, but the target is picked by LED controller address instead of
	 * an area ID.
	 */
	public boolean ShowOnLedController(String LCAddress, int Color, int Pixel, int Width, boolean Blink, boolean Persistant, boolean Unreliable) throws Exception
	{
		Map<String, Object> params = generatePostParams();

		params.put("LCAddress", LCAddress);
		params.put("Color", String.format("%06X", (0xFFFFFF & Color)));
		params.put("Pixel", Pixel);
		params.put("Width", Width);
		params.put("Blink", Blink);
		params.put("Persistant", Persistant);
		params.put("Unreliable", Unreliable);
		
		String raw = postRequest("ShowOnLedController", params);

		JSONObject jsonObject = new JSONObject(raw);
		return jsonObject.getString("Result").equals("OK");
	}

	/**
	 * Only the address and color are sent; there is no pixel range, unlike ShowOnLedController.
	 */
	public boolean HideOnLedController(String LCAddress, int Color) throws Exception
	{				
		Map<String, Object> params = generatePostParams();
		
		params.put("LCAddress", LCAddress);
		params.put("Color", String.format("%06X", (0xFFFFFF & Color)));
		
		String raw = postRequest("HideOnLedController", params);
				
		JSONObject jsonObject = new JSONObject(raw);
		return jsonObject.getString("Result").equals("OK");
	}

	/**
	 * Sends the color alone, with no area, controller or stockroom in the body.
	 */
	public boolean HideColor(int color) throws Exception
	{		
		Map<String, Object> params = generatePostParams();

		params.put("Color", String.format("%06X", (0xFFFFFF & color)));
	
		String raw = postRequest("HideColor", params);

		JSONObject jsonObject = new JSONObject(raw);
		return jsonObject.getString("Result").equals("OK");
	}


	public boolean ReplaceLC(String OldLCAddress, String NewLCAddress) throws Exception
	{
		Map<String, Object> params = generatePostParams();

		params.put("OldLCAddress", OldLCAddress);
		params.put("NewLCAddress", NewLCAddress);

		String raw = postRequest("ReplaceLC", params);

		JSONObject jsonObject = new JSONObject(raw);
		return jsonObject.getString("Result").equals("OK");
	}

	/**
	 * Unlike HideColorOnArea, this also sends a Pixel index within the area.
	 */
	public boolean HideOnArea(int AreaID, int Color, int Pixel) throws Exception
	{		
		Map<String, Object> params = generatePostParams();
		
		params.put("AreaID", AreaID);
		params.put("Color", String.format("%06X", (0xFFFFFF & Color)));
		params.put("Pixel", Pixel);
		
		String raw = postRequest("HideOnArea", params);

		JSONObject jsonObject = new JSONObject(raw);
		return jsonObject.getString("Result").equals("OK");
	}

	public boolean HideColorOnArea(int AreaID, int Color) throws Exception
	{		
		Map<String, Object> params = generatePostParams();
		
		params.put("AreaID", AreaID);
		params.put("Color", String.format("%06X", (0xFFFFFF & Color)));
		
		String raw = postRequest("HideColorOnArea", params);

		JSONObject jsonObject = new JSONObject(raw);
		return jsonObject.getString("Result").equals("OK");
	}

	/**
	 * Looks up the key in the current stockroom and returns the positions the server reports for
	 * it, parsed from a JSON array.
	 */
	public Position[] Show(String Key, int Color, boolean Blink, boolean Persistant, boolean Unreliable) throws Exception
	{
		Map<String, Object> params = generatePostParams();

		params.put("Key", Key);
		params.put("Color", String.format("%06X", (0xFFFFFF & Color)));
		params.put("Blink", Blink);
		params.put("Persistant", Persistant);
		params.put("StockroomName", m_stockroomName);
		params.put("Unreliable", Unreliable);
		
		String raw = postRequest("Show", params);
		
		Gson gson = new GsonBuilder().create();
		Position[] items = gson.fromJson(raw, Position[].class);

		return items;
	}

	/**
	 * Hide returns only the Result check, so a false result is the only sign of a failure reported
	 * by the server.
	 */
	public boolean Hide(String Key, int Color) throws Exception
	{
		Map<String, Object> params = generatePostParams();

		params.put("Key", Key);
		params.put("Color", String.format("%06X", (0xFFFFFF & Color)));
		params.put("StockroomName", m_stockroomName);
		
		String raw = postRequest("Hide", params);
		
		JSONObject jsonObject = new JSONObject(raw);
		return jsonObject.getString("Result").equals("OK");
	}

	public boolean showAllPositionsOnArea(int areaID, int color) throws Exception
	{		
		Map<String, Object> params = generatePostParams();

		params.put("AreaID", areaID);
		params.put("Color", String.format("%06X", (0xFFFFFF & color)));
		params.put("StockroomName", m_stockroomName);
		
		// The method name says "OnArea", but the event posted is "ShowAllPositionsOfArea".
		String raw = postRequest("ShowAllPositionsOfArea", params);

		JSONObject jsonObject = new JSONObject(raw);
		return jsonObject.getString("Result").equals("OK");
	}


	/**
	 * Both colors are masked and hex-formatted the same way as the single Color in the other
	 * calls; Duration is passed through unchanged.
	 */
	public boolean ShowArea(int AreaID, int ColorStart, int ColorStop, int Duration) throws Exception
	{
		Map<String, Object> params = generatePostParams();

		params.put("AreaID", AreaID);
		params.put("ColorStart", String.format("%06X", (0xFFFFFF & ColorStart)));
		params.put("ColorStop", String.format("%06X", (0xFFFFFF & ColorStop)));
		params.put("Duration", Duration);

		String raw = postRequest("ShowArea", params);

		JSONObject jsonObject = new JSONObject(raw);
		return jsonObject.getString("Result").equals("OK");
	}

	public List<String> LastLidarsTouched() throws Exception
	{
		String raw = postRequest("LastLidarsTouched", generatePostParams());

		Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new NetDateTimeAdapter()).create();
		// Parsed into a raw List, so the element types are whatever Gson chooses for each JSON
		// value and do not come from the declared String element type; the Date adapter only
		// affects Date-typed targets.
		List<String> collection = gson.fromJson(raw, List.class);


		return collection;
	}

	/**
	 * The most recently scheduled background task, shared by all StartTask_ methods. Queued tasks
	 * run in order on the serial executor, so this field points at the last one, and a non-queued
	 * call waits until the whole queue has drained.
	 */
	private AsyncTask<Void, Void, Void> m_lastTask = null;

	/**
	 * With enqueue false, the request is silently dropped if any earlier task is still pending.
	 * With enqueue true, it is always queued behind earlier tasks.
	 */
	public void StartTask_ShowOnArea(final Position position, final int color, final boolean blink, final boolean persistant, final boolean enqueue)
	{
		if (!enqueue)
		{
			if (m_lastTask != null && m_lastTask.getStatus() != AsyncTask.Status.FINISHED)
				return;
		}
		
		m_lastTask = new AsyncTask<Void, Void, Void>() {
			@Override protected Void doInBackground(Void... params) {
				try
				{
					// Unreliable is passed as the inverse of enqueue, so queued requests are sent
					// as reliable and dropped-if-busy requests as unreliable.
					ShowOnArea(position.AreaID, color, position.Pixel, position.Width, blink, persistant, !enqueue);
					// Pauses 100 ms after the request, which delays the next task on the serial
					// executor by that much.
					Thread.sleep(100);
				}
				catch(Exception ex)
				{
					// Failures are only logged; the caller gets no signal because the task returns
					// nothing.
					Log.e("ConnectorAPI", "ShowOnArea failed", ex);
				}
		    	return null;
		    }				
		};
		
		// SERIAL_EXECUTOR runs one task at a time, which keeps LED commands in the order they were
		// issued.
		m_lastTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	/**
	 * Same enqueue gate as the other StartTask_ methods; AllOff runs without a following delay.
	 */
	public void StartTask_AllOff(final boolean enqueue)
	{
		if (!enqueue)
		{
			if (m_lastTask != null && m_lastTask.getStatus() != AsyncTask.Status.FINISHED)
				return;
		}
		
		m_lastTask = new AsyncTask<Void, Void, Void>() {
			@Override protected Void doInBackground(Void... params) {
				try
				{
					AllOff();
				}
				catch(Exception ex)
				{
					Log.e("ConnectorAPI", "AllOff failed", ex);
				}
		    	return null;
		    }				
		};
		
		m_lastTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}


	/**
	 * Hides the color everywhere through HideColor, in the background, with the shared enqueue
	 * gate.
	 */
	public void StartTask_HideColor(final int color, final boolean enqueue)
	{
		if (!enqueue)
		{
			if (m_lastTask != null && m_lastTask.getStatus() != AsyncTask.Status.FINISHED)
				return;
		}
		
		m_lastTask = new AsyncTask<Void, Void, Void>() {
			@Override protected Void doInBackground(Void... params) {
				try
				{
					HideColor(color);
				}
				catch(Exception ex)
				{
					Log.e("ConnectorAPI", "HideColor failed", ex);
				}
		    	return null;
		    }				
		};
		
		m_lastTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	/**
	 * Runs showAllPositionsOnArea in the background; errors are logged only.
	 */
	public void StartTask_showAllPositionsOnArea(final int areaID, final int color, final boolean enqueue)
	{
		if (!enqueue)
		{
			if (m_lastTask != null && m_lastTask.getStatus() != AsyncTask.Status.FINISHED)
				return;
		}
		
		m_lastTask = new AsyncTask<Void, Void, Void>() {
			@Override protected Void doInBackground(Void... params) {
				try
				{
					showAllPositionsOnArea(areaID, color);
				}
				catch(Exception ex)
				{
					Log.e("ConnectorAPI", "showAllPositionsOnArea failed", ex);
				}
		    	return null;
		    }				
		};
		
		m_lastTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	/**
	 * Unlike the HideOnLedController task, this one sleeps 100 ms after the call, so a burst of
	 * queued shows is spaced out.
	 */
	public void StartTask_ShowOnLedController(final String ledContollerAddress, final int color, final int pixel, final int width, final boolean blink, final boolean persistant, final boolean enqueue)
	{
		if (!enqueue)
		{
			if (m_lastTask != null && m_lastTask.getStatus() != AsyncTask.Status.FINISHED)
				return;
		}
		
		m_lastTask = new AsyncTask<Void, Void, Void>() {
			@Override protected Void doInBackground(Void... params) {
				try
				{
					ShowOnLedController(ledContollerAddress, color, pixel, width, blink, persistant, !enqueue);
					Thread.sleep(100);
				}
				catch(Exception ex)
				{
					Log.e("ConnectorAPI", "ShowOnLedController failed", ex);
				}
		    	return null;
		    }				
		};
		
		m_lastTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	/**
	 * Background version of HideOnLedController with no delay after the call.
	 */
	public void StartTask_HideOnLedController(final String ledContollerAddress, final int color, final boolean enqueue)
	{
		if (!enqueue)
		{
			if (m_lastTask != null && m_lastTask.getStatus() != AsyncTask.Status.FINISHED)
				return;
		}
		
		m_lastTask = new AsyncTask<Void, Void, Void>() {
			@Override protected Void doInBackground(Void... params) {
				try
				{
					HideOnLedController(ledContollerAddress, color);
				}
				catch(Exception ex)
				{
					Log.e("ConnectorAPI", "HideOnLedController failed", ex);
				}
		    	return null;
		    }				
		};
		
		m_lastTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}


	/**
	 * Reads only AreaID from the Area object, when the task runs.
	 */
	public void StartTask_HideColorOnArea(final Area area, final int color, final boolean enqueue)
	{
		if (!enqueue)
		{
			if (m_lastTask != null && m_lastTask.getStatus() != AsyncTask.Status.FINISHED)
				return;
		}
		
		m_lastTask = new AsyncTask<Void, Void, Void>() {
			@Override protected Void doInBackground(Void... params) {
				try
				{
					HideColorOnArea(area.AreaID, color);
				}
				catch(Exception ex)
				{
					Log.e("ConnectorAPI", "HideColorOnArea failed", ex);
				}
		    	return null;
		    }				
		};
		
		m_lastTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	/**
	 * Reports problems to the user through toasts: an unknown key or a failed request each show a
	 * message on the main thread.
	 */
	public void StartTask_Show(final Context ctx, final String key, final int color, final boolean blink, final boolean persistant, final boolean enqueue)
	{
		if (!enqueue)
		{
			if (m_lastTask != null && m_lastTask.getStatus() != AsyncTask.Status.FINISHED)
				return;
		}
		
		m_lastTask = new AsyncTask<Void, Void, Void>() {
			@Override protected Void doInBackground(Void... params) {
				try
				{					
					// Unreliable is again the inverse of enqueue, as in StartTask_ShowOnArea.
					Position[] positions = Show(key, color, blink, persistant, !enqueue);
					// A null result (empty response body) and an empty array are both treated as
					// an unknown position key.
					if(positions==null || positions.length==0)
						ShowToastWithinTask(ctx, ctx.getString(R.string.unknown_position_key));
				}
				catch(Exception ex)
				{
					ShowToastWithinTask(ctx, ctx.getString(R.string.failed_to_retrieve_data));
					Log.e("ConnectorAPI", "Show failed", ex);
				}

		    	return null;
		    }				
		};
		
		m_lastTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	/**
	 * Toasts must be created on a thread with a Looper, so the message is posted to the context's
	 * main looper instead of being shown from the background thread.
	 */
	private void ShowToastWithinTask(final Context ctx, final String text){
		new Handler(ctx.getMainLooper()).post(new Runnable() {
			@Override public void run() {
				Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
			}
		});	
	}

	/**
	 * A reply other than "OK" is shown as an unknown key, and an exception as a data retrieval
	 * failure.
	 */
	public void StartTask_Hide(final Context ctx, final String key, final int color, final boolean enqueue)
	{
		if (!enqueue)
		{
			if (m_lastTask != null && m_lastTask.getStatus() != AsyncTask.Status.FINISHED)
				return;
		}
		
		m_lastTask = new AsyncTask<Void, Void, Void>() {
			@Override protected Void doInBackground(Void... params) {
				try
				{
					if(!Hide(key, color))
						ShowToastWithinTask(ctx, ctx.getString(R.string.unknown_position_key));

				}
				catch(Exception ex)
				{
					ShowToastWithinTask(ctx, ctx.getString(R.string.failed_to_retrieve_data));
					Log.e("ConnectorAPI", "Show failed", ex);
				}

		    	return null;
		    }				
		};
		
		m_lastTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	
	/**
	 * Read-only lookup of a key's positions in the current stockroom, with no LED effect
	 * requested.
	 */
	public Position[] GetPositions(String key) throws Exception
	{		
		Map<String, Object> params = generatePostParams();
		
		params.put("Key", key);
		params.put("StockroomName", m_stockroomName);
		
		String raw = postRequest("GetPositions", params);

		Gson gson = new GsonBuilder().create();
		Position[] items = gson.fromJson(raw, Position[].class);

		return items;
	}

	
	/**
	 * Posts the "GetStatus" event; the date adapter lets any Date fields in BusController be
	 * parsed from the server's date strings.
	 */
	public BusController[] GetSystemStatus() throws Exception
	{
		String raw = postRequest("GetStatus", generatePostParams());

		Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new NetDateTimeAdapter()).create();
		BusController[] items = gson.fromJson(raw, BusController[].class);

		return items;
	}

	/**
	 * Returns a boxed Boolean, but it is never null: the value comes from the same Result check as
	 * the other calls.
	 */
	public Boolean SaveArea(Area area) throws Exception
	{
		Map<String, Object> params = generatePostParams();
		
		// The whole Area is serialized as a nested JSON object next to the stockroom name.
		params.put("Area", area);
		params.put("StockroomName", m_stockroomName);
		
		String raw = postRequest("SaveArea", params);

		JSONObject jsonObject = new JSONObject(raw);
		return jsonObject.getString("Result").equals("OK");
	}

	/**
	 * Catches every failure and returns false instead of throwing, adding a readable reason to
	 * errorString. The builder is appended to, not cleared, so callers should pass an empty one.
	 */
	public boolean testConnectivity(final StringBuilder errorString)
	{
		Map<String, Object> params = generatePostParams();
		
		try
		{
			String result = postRequest("CheckConnectivity", params);

			JSONObject jsonObject = new JSONObject(result);
			return jsonObject.getString("Result").equals("OK");
		}
		catch(FileNotFoundException e)
		{
			// HttpURLConnection reports a 404 reply from getInputStream as FileNotFoundException,
			// so this branch means the host answered but the endpoint was not found.
			errorString.append(m_ctx.getString(R.string.connection_remote_server_error));
		}
		catch(Exception ex)
		{
			// Covers everything else: timeouts, unreachable hosts, other HTTP errors and replies
			// that are not valid JSON.
			errorString.append(m_ctx.getString(R.string.connection_unable_to_connect_to_host));
			Log.e("ConnectorAPI", "testConnectivity error", ex);

		}
		// Reached only after one of the catch blocks, since a parsed reply returns directly.
		return false;
	}

	/**
	 * Sends the position's fields one by one instead of the whole object; Overwrite is passed to
	 * the server as is.
	 */
	public boolean setPosition(Position position, boolean overwrite) throws Exception 
	{
		Map<String, Object> params = generatePostParams();
		
		params.put("AreaID", position.AreaID);
		params.put("Key", position.Key);		
		params.put("Pixel", position.Pixel);		
		params.put("Width", position.Width);
		params.put("StockroomName", m_stockroomName);
		params.put("Overwrite", overwrite);
		
		String raw = postRequest("SetPosition", params);

		JSONObject jsonObject = new JSONObject(raw);
		return jsonObject.getString("Result").equals("OK");
	}

	/**
	 * Only Key and StockroomName identify the position, so the other fields of the argument are
	 * ignored.
	 */
	public boolean removePosition(Position position) throws Exception
	{
		Map<String, Object> params = generatePostParams();
				
		params.put("Key", position.Key);
		params.put("StockroomName", m_stockroomName);
		
		String raw = postRequest("RemovePosition", params);

		JSONObject jsonObject = new JSONObject(raw);
		return jsonObject.getString("Result").equals("OK");
	}

	/**
	 * The date adapter is registered here, but the target is String[], so it has no effect on the
	 * result.
	 */
	public String[] GetDownloadFileList(String pattern) throws Exception
	{
		Map<String, Object> params = generatePostParams();

		params.put("Pattern", pattern);

		String raw = postRequest("GetDownloadFileList", params);

		Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new NetDateTimeAdapter()).create();

		String[] fileList = gson.fromJson(raw, String[].class);

		return fileList;
	}

	/**
	 * A LinkedHashMap keeps insertion order, so Owner is always the first field in the JSON body,
	 * followed by fields in the order each caller adds them.
	 */
	private Map<String, Object> generatePostParams()
	{
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("Owner", m_settings.GetInstallID());
		return params;
	}
	
	/**
	 * Blocks on network I/O, so it and every synchronous public call must run off the main thread;
	 * the StartTask_ methods do this for their calls.
	 */
	private String postRequest(String event, Map<String, Object> paramsPost) throws Exception
	{
		// The event name is appended as the last path segment, for example base +
		// "/json/oneway/GetAreas".
		String url = m_settings.GetAPIURL()+"/json/oneway/"+event;
	           
        StringBuilder responseStrBuilder = new StringBuilder();
		HttpURLConnection conn = null;
        
		try
        {
	        URL urltmp = new URL(url);
			conn = (HttpURLConnection) urltmp.openConnection();
			conn.setUseCaches(false);

			conn.setRequestMethod("POST");

			conn.setDoInput(true);
			conn.setDoOutput(true);

			// The request fails with an exception after 15 s without a connection or 10 s without
			// data while reading.
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(15000);
	        
        	Gson gson = new GsonBuilder().create();
            // Gson serializes the map, including nested model objects, into a single JSON object.
            String strjson = gson.toJson(paramsPost);
            byte[] postDataBytes = strjson.getBytes("UTF-8");

            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Charset", "utf-8");
            // Content-Length is the byte count of the UTF-8 body, not the character count, so
            // non-ASCII names are measured correctly.
            conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
            String authorisation=(new StringBuilder(m_settings.GetAPIUser()).append(":").append(m_settings.GetAPIPassword())).toString();
            // NO_WRAP is needed because default Base64 output ends with a newline, which is not
            // valid inside an HTTP header value.
            String encodedauthorisation = Base64.encodeToString(authorisation.getBytes("UTF-8"), Base64.NO_WRAP);
            conn.setRequestProperty("Authorization", "Basic " + encodedauthorisation);
	        conn.setDoOutput(true);
	        conn.setUseCaches(false);
	        		
	        // Writing to the output stream sends the request; getInputStream then waits for the
	        // reply and throws on HTTP error statuses, which reach the caller.
	        conn.getOutputStream().write(postDataBytes);      
	          		
        	BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

        	String line;
        	// Lines are joined without separators, which leaves JSON intact but removes any line
        	// breaks inside the reply.
        	while ((line = reader.readLine()) != null) {
        		responseStrBuilder.append(line);
        	}
        }
        finally
        {
        	// Runs on success and on failure, releasing the connection before the result is
        	// returned or the exception continues upward.
        	if (conn != null) conn.disconnect();
        }
            
        return responseStrBuilder.toString();
	}
	
}
