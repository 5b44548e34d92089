/*
 * Turns XML responses into DTO objects: channel tables, event lists, current-channel and
 * scheduling status, recordings, and a map of scheduled recordings. The String entry points for
 * channels and events first write the raw text to a file through ToolsUtilities.saveDataInFile.
 * They then pass a byte stream to the InputStream parsers, which build a DOM and read attributes
 * and child elements. Event lists for the home view go through _fillVoidEvents, which sorts them
 * and inserts void events into gaps. Most public methods are static synchronized, so they share
 * the class lock and run one at a time; parseScheduledItem and parseScheduledRecordings are not
 * synchronized. Parse failures are mostly caught and logged, giving null, an empty container or a
 * partly filled object, except that parseChannels throws ConnectException when no document is
 * built.
 */
package com.miteren.tvconnect.common;

import android.util.Log;

import com.miteren.tvconnect.dto.DTOChannel;
import com.miteren.tvconnect.dto.DTOEvent;
import com.miteren.tvconnect.dto.DTORecording;
import com.miteren.tvconnect.dto.DTOScheduledItem;
import com.miteren.tvconnect.utils.DTOFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ParserDataXML {
	public static final String TAG = "ParserDataXML";

	// ==========================================================================

	/**
	 * @throws ConnectException
	 *             if the data cannot be parsed
	 * @return channels indexed by id
	 */
	public static synchronized Hashtable<Long, DTOChannel> parseChannels(String dataIn) throws ConnectException {
		Hashtable<Long, DTOChannel> Result = null;
		// A null input yields an empty table rather than an exception; only the InputStream
		// overload throws ConnectException.
		if (dataIn == null) {
			Result = new Hashtable<Long, DTOChannel>();
		} else {
			InputStream is = new ByteArrayInputStream(dataIn.getBytes());
			// Each call writes a new file whose name carries the current time in milliseconds, so
			// successive channel lists do not overwrite each other.
			String filename = "list_channels_" + GregorianCalendar.getInstance().getTimeInMillis() + ".xml";
			ToolsUtilities.saveDataInFile(dataIn, filename);
			Result = parseChannels(is);
		}
		return Result;
	}

	/**
	 * @throws ConnectException
	 *             if the data cannot be parsed
	 * @return channels indexed by id
	 */
	public static synchronized Hashtable<Long, DTOChannel> parseChannels(InputStream dataIn) throws ConnectException {

		Hashtable<Long, DTOChannel> hChannels = new Hashtable<Long, DTOChannel>();
		Document doc = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;

		// Any parse error, including a failure to create the builder, is swallowed here and leaves
		// doc null, which the check below turns into a ConnectException.
		try {
			builder = factory.newDocumentBuilder();
			doc = builder.parse(dataIn);
		} catch (Throwable e) {
			vDebug(e.getMessage());
			e.printStackTrace();
		}
		vDebug("document:" + doc);
		if (doc == null) {
			throw new ConnectException("Flusso dati assente");
		}

		Element rootElement = doc.getDocumentElement();

		vDebug("Root element :" + rootElement.getNodeName());
		vDebug("TAG " + rootElement.getTagName());

		// getElementsByTagName matches channel elements at any depth below the root, not only
		// direct children, unlike the event parsers, which walk getChildNodes.
		NodeList channelElements = rootElement.getElementsByTagName("channel");

		for (int i = 0; i < channelElements.getLength(); i++) {
			try {
				Node nNode = channelElements.item(i);
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {

					Element channelElement = (Element) nNode;
					DTOChannel channel = new DTOChannel();

					// Attributes are read in order. If one fails, for example Long.parseLong on a
					// missing id where getAttribute returns an empty string, the remaining fields
					// keep their defaults and the logo step is skipped, but the channel is still
					// stored below.
					try {
						channel.id = Long.parseLong(channelElement.getAttribute("id"));
						channel.name = channelElement.getAttribute("name");
						channel.logical_channel_number = Integer.parseInt(channelElement.getAttribute("logical_channel_number"));
						channel.logo = channelElement.getAttribute("logo");
						channel.schedule_id = channelElement.getAttribute("schedule_id");
						channel.hidden = Boolean.parseBoolean(channelElement.getAttribute("hidden"));
						channel.locked = Boolean.parseBoolean(channelElement.getAttribute("locked"));
						channel.online_epg = Boolean.parseBoolean(channelElement.getAttribute("online_epg"));
						channel.recording_status = Boolean.parseBoolean(channelElement.getAttribute("recording_status"));
						// =====================================
						// download the logo only if it is not already stored locally
						int index = channel.logo.lastIndexOf('/');
						vDebug("=======>index " + index);
						// index is the position of the last slash in the logo URL, and a logo with
						// no slash is never cached. Example: a logo ending in /img/ch5.png gives
						// the file name ch5.png.
						if (index != -1) {
							String filename = channel.logo.substring(index + 1);
							// The logo is fetched on the calling thread, and only when
							// ToolsUtilities.getDrawableFromFile finds nothing under that file
							// name, so later parses reuse the stored copy.
							if (ToolsUtilities.getDrawableFromFile(filename) == null) {
								vDebug("=======>logo salvato in locale:" + filename);
								ToolsUtilities.downloadImageFromUrl(channel.logo, filename);
							}
						}
					} catch (Throwable e) {
					}

					// Channels sharing an id collapse to one entry, and the later element in
					// document order replaces the earlier one.
					hChannels.remove(Long.valueOf(channel.id));
					hChannels.put(Long.valueOf(channel.id), channel);
				}
			} catch (Throwable ex) {
			}
		}
		return hChannels;
	}

	// ==========================================================================

	public static synchronized DTOEvent parseEventFullInfo(String dataIn, long id_canale) {

		// Result starts as an empty event, so a document whose first root child is not an event
		// element returns this empty object rather than null.
		DTOEvent Result = new DTOEvent();
		Document doc = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		try {

			builder = factory.newDocumentBuilder();
			// A null dataIn makes the StringReader constructor throw NullPointerException. That is
			// caught here, leaving doc null, so the method returns null.
			StringReader reader = new StringReader(dataIn);
			InputSource inputSource = new InputSource(reader);
			doc = builder.parse(inputSource);

			reader.close();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// ======================================================
		if (doc == null) {
			Result = null;
		} else {
			Element rootElement = doc.getDocumentElement();

			NodeList eventElements = rootElement.getChildNodes();

			String nodeName;
			Node nodeChild;

			try {
				// only the first child of the root is considered
				nodeChild = eventElements.item(0);

				// Only item(0) is examined, so if the root's first child is whitespace text, no
				// field is filled. An empty root makes item(0) null, and the resulting exception
				// is caught below.
				if (nodeChild.getNodeType() == Node.ELEMENT_NODE && nodeChild.getNodeName().equals("event")) {
					Element eventElement = (Element) nodeChild;

					Result.id = eventElement.getAttribute("id");
					Result.name = eventElement.getAttribute("name");

					// A failure in any numeric parse jumps to the catch, so the returned event
					// keeps only the fields assigned before it.
					Result.channel_id = Long.parseLong(eventElement.getAttribute("channel_id"));
					Result.genre = eventElement.getAttribute("genre");
					Result.year_of_production = eventElement.getAttribute("year_of_production");
					Result.record_status = Boolean.parseBoolean(eventElement.getAttribute("record_status"));
					Result.schedule_id = eventElement.getAttribute("schedule_id");
					if (Result.schedule_id != null) {
						Result.schedule_id.trim().length();
					}
					Result.scheduled_start_time = Long.parseLong(eventElement.getAttribute("scheduled_start_time"));
					Result.scheduled_end_time = Long.parseLong(eventElement.getAttribute("scheduled_end_time"));
					Result.detailed_description = eventElement.getAttribute("detailed_description");
					Result.episode_number = eventElement.getAttribute("episode_number");
					Result.episode_title = eventElement.getAttribute("episode_title");
					Result.summary = eventElement.getAttribute("summary");
					Result.thumbnail = eventElement.getAttribute("thumbnail");
					Result.director = eventElement.getAttribute("director");

					// idDtoChannel comes from the caller, while channel_id comes from the XML, so
					// the two can differ.
					Result.idDtoChannel = id_canale;

					NodeList nList = nodeChild.getChildNodes();

					Node nNode;

					// Each presenter, actor and guest child adds its name attribute to the
					// matching list, in document order; other child elements are ignored.
					for (int i = 0; i < nList.getLength(); i++) {

						nNode = nList.item(i);

						if (nNode.getNodeType() == Node.ELEMENT_NODE) {
							eventElement = (Element) nNode;

							nodeName = eventElement.getNodeName();

							if (nodeName.equals("presenter")) {
								Result.lPresenter.add(eventElement.getAttribute("name"));
								vDebug("Presenter:" + eventElement.getAttribute("name"));
							}

							if (nodeName.equals("actor")) {
								Result.lActor.add(eventElement.getAttribute("name"));
								vDebug("actor:" + eventElement.getAttribute("name"));
							}
							if (nodeName.equals("guest")) {
								Result.lGuest.add(eventElement.getAttribute("name"));
								vDebug("guest:" + eventElement.getAttribute("name"));
							}

						}// endif

					}// endfor
				}// endif
			} // endtry
			catch (Exception ex) {
				Log.e(TAG, "ERRORE PARSE EVENTS:" + ex.getLocalizedMessage());
			}

		}// endif

		return Result;
	}

	// ==========================================================================

	public static synchronized List<DTOEvent> parseEventsForEPGDetail(Date dateStart, long id_canale, String dataIn) {

		List<DTOEvent> Result = null;
		if (dataIn == null) {
			Result = null;
		} else {
			InputStream is = new ByteArrayInputStream(dataIn.getBytes());
			// Both this method and parseEvents(String) write to the same per-channel file name, so
			// each call overwrites the previous dump for that channel.
			String filename = "list_events_" + id_canale + ".xml";
			ToolsUtilities.saveDataInFile(dataIn, filename);
			// Goes to the full-detail InputStream parser, which reads every attribute and the
			// presenter, actor and guest children but inserts no void events.
			Result = parseEvents(dateStart, id_canale, is);
		}
		return Result;
	}

	/**
	 * @return List<DTOEvent>
	 */
	public static synchronized List<DTOEvent> parseEvents(Date dateStart, long id_canale, String dataIn) {

		List<DTOEvent> Result = null;
		if (dataIn == null) {
			Result = null;
		} else {
			InputStream is = new ByteArrayInputStream(dataIn.getBytes());
			String filename = "list_events_" + id_canale + ".xml";
			ToolsUtilities.saveDataInFile(dataIn, filename);
			// Routes to parseEventsForHome, not to the parseEvents InputStream overload. The
			// result therefore carries only id, name and times, with void events added by
			// _fillVoidEvents.
			Result = parseEventsForHome(dateStart, id_canale, is);
		}
		return Result;
	}

	/**
	 * @return List<DTOEvent> with void events filling the gaps
	 */
	public static synchronized List<DTOEvent> parseEventsForHome(Date dateFrom, long id_canale, InputStream ins) {

		List<DTOEvent> levents = new ArrayList<DTOEvent>();
		Document doc = null;

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;

		try {
			builder = factory.newDocumentBuilder();
			doc = builder.parse(ins);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// A parse failure returns null here, before any gap filling. An empty but valid document
		// instead reaches _fillVoidEvents and yields one all-day void event.
		if (doc == null) {
			return null;
		}

		Element rootElement = doc.getDocumentElement();

		vDebug("Root element :" + rootElement.getNodeName());
		vDebug("");

		Node nodeChild;

		NodeList eventElements = rootElement.getChildNodes();

		try {
			// The catch sits outside the loop, so one event with a bad time attribute ends the
			// scan, and only the events read before it are passed on.
			for (int i = 0; i < eventElements.getLength(); i++) {

				nodeChild = eventElements.item(i);

				if (nodeChild.getNodeType() == Node.ELEMENT_NODE && nodeChild.getNodeName().equals("event")) {
					Element eventElement = (Element) nodeChild;
					DTOEvent dtoEvent = new DTOEvent();
					dtoEvent.id = eventElement.getAttribute("id");
					dtoEvent.name = eventElement.getAttribute("name");

					dtoEvent.scheduled_start_time = Long.parseLong(eventElement.getAttribute("scheduled_start_time"));
					dtoEvent.scheduled_end_time = Long.parseLong(eventElement.getAttribute("scheduled_end_time"));

					// channel_id is set from the parameter, not read from the XML as in the full
					// parser.
					dtoEvent.channel_id = id_canale;

					levents.add(dtoEvent);

				}

			}
		} // endtry
		catch (Throwable ex) {
			Log.e(TAG, "ERRORE PARSEEVENTS:" + ex.getLocalizedMessage());
		}

		// dateFrom is passed along so the gap filler can build an all-day void event when no
		// events were read.
		return _fillVoidEvents(dateFrom, levents);
	}

	/**
	 * @return List<DTOEvent>
	 */
	public static synchronized List<DTOEvent> parseEvents(Date dateFrom, long id_canale, InputStream ins) {

		List<DTOEvent> levents = new ArrayList<DTOEvent>();

		Document doc = null;

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;

		try {
			builder = factory.newDocumentBuilder();
			doc = builder.parse(ins);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// Returns null only when the document could not be built; an empty root gives an empty
		// list.
		if (doc == null) {
			return null;
		}

		Element rootElement = doc.getDocumentElement();

		vDebug("Root element :" + rootElement.getNodeName());
		vDebug("");

		String nodeName;
		Node nodeChild;

		NodeList eventElements = rootElement.getChildNodes();

		try {
			// As in parseEventsForHome, the try wraps the whole loop, so a malformed event stops
			// the scan and the list built so far is returned.
			for (int i = 0; i < eventElements.getLength(); i++) {

				nodeChild = eventElements.item(i);

				if (nodeChild.getNodeType() == Node.ELEMENT_NODE && nodeChild.getNodeName().equals("event")) {
					Element eventElement = (Element) nodeChild;
					DTOEvent dtoEvent = new DTOEvent();
					dtoEvent.id = eventElement.getAttribute("id");
					dtoEvent.name = eventElement.getAttribute("name");
					dtoEvent.channel_id = Long.parseLong(eventElement.getAttribute("channel_id"));
					dtoEvent.genre = eventElement.getAttribute("genre");
					dtoEvent.year_of_production = eventElement.getAttribute("year_of_production");
					dtoEvent.record_status = Boolean.parseBoolean(eventElement.getAttribute("record_status"));
					dtoEvent.schedule_id = eventElement.getAttribute("schedule_id");
					if (dtoEvent.schedule_id != null) {
						dtoEvent.schedule_id.trim().length();
					}

					dtoEvent.scheduled_start_time = Long.parseLong(eventElement.getAttribute("scheduled_start_time"));
					dtoEvent.scheduled_end_time = Long.parseLong(eventElement.getAttribute("scheduled_end_time"));

					dtoEvent.detailed_description = eventElement.getAttribute("detailed_description");

					dtoEvent.episode_number = eventElement.getAttribute("episode_number");
					dtoEvent.episode_title = eventElement.getAttribute("episode_title");
					dtoEvent.summary = eventElement.getAttribute("summary");
					dtoEvent.thumbnail = eventElement.getAttribute("thumbnail");
					dtoEvent.director = eventElement.getAttribute("director");

					dtoEvent.idDtoChannel = id_canale;

					NodeList nList = nodeChild.getChildNodes();

					Node nNode;

					for (int j = 0; j < nList.getLength(); j++) {

						nNode = nList.item(j);

						if (nNode.getNodeType() == Node.ELEMENT_NODE) {
							eventElement = (Element) nNode;

							nodeName = eventElement.getNodeName();

							if (nodeName.equals("presenter")) {
								dtoEvent.lPresenter.add(eventElement.getAttribute("name"));
								vDebug("Presenter:" + eventElement.getAttribute("name"));
							}

							if (nodeName.equals("actor")) {
								dtoEvent.lActor.add(eventElement.getAttribute("name"));
								vDebug("actor:" + eventElement.getAttribute("name"));
							}

							if (nodeName.equals("guest")) {
								dtoEvent.lGuest.add(eventElement.getAttribute("name"));
								vDebug("guest:" + eventElement.getAttribute("name"));
							}

						}// endif

					}// endfor

					levents.add(dtoEvent);

				}

			}
		} // endtry
		catch (Throwable ex) {
			Log.e(TAG, "ERRORE PARSE EVENTS:" + ex.getLocalizedMessage());
		}

		return levents;
	}

	// ==========================================================================

	/**
	 * @return DTOChannel, or null if the data is missing or cannot be parsed
	 */
	public static synchronized DTOChannel parseCurrentChannel(String dataIn) {

		DTOChannel Result = null;

		// A null input gives null. Otherwise a channel object is returned even when none of the
		// expected children is present, and its fields then keep their defaults.
		if (dataIn == null) {
			Result = null;
		} else {
			Result = new DTOChannel();
			Document doc = null;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder;

			try {
				builder = factory.newDocumentBuilder();
				ByteArrayInputStream is = new ByteArrayInputStream(dataIn.getBytes());

				doc = builder.parse(is);
			} catch (Throwable e) {
				e.printStackTrace();
			}

			if (doc == null) {
				Result = null;
			} else {

				Element rootElement = doc.getDocumentElement();

				vDebug("Root element :" + rootElement.getNodeName());

				NodeList channelElements = rootElement.getChildNodes();

				Element channelElement = null;
				Node nNode;
				try {
					// Children are matched by name. channel gives id from its attribute, status
					// gives code from its attribute, and message and schedule_id give their text
					// content. If a name repeats, the last one wins; an exception stops the loop
					// but keeps the fields already set.
					for (int i = 0; i < channelElements.getLength(); i++) {

						nNode = channelElements.item(i);

						if (nNode.getNodeType() == Node.ELEMENT_NODE) {

							channelElement = (Element) nNode;

							if (nNode.getNodeName().equals("channel")) {
								Result.id = Long.parseLong(channelElement.getAttribute("id"));
							}
							if (nNode.getNodeName().equals("status")) {
								Result.status_code = channelElement.getAttribute("code");
							}
							if (nNode.getNodeName().equals("message")) {
								Result.status_message = nNode.getTextContent();
							}
							if (nNode.getNodeName().equals("schedule_id")) {
								Result.schedule_id = nNode.getTextContent();
							}

						}// endif

					}// endfor
				} catch (Throwable ex) {
				}

			}// endeif
		} // endif

		return Result;
	}

	// ==========================================================================

	/**
	 * @return DTOScheduledItem, or null if the data is missing or cannot be parsed
	 */
	public static DTOScheduledItem parseScheduledItem(String dataIn) {

		DTOScheduledItem Result = null;

		if (dataIn == null) {
			Result = null;
		} else {
			Result = new DTOScheduledItem();
			Document doc = null;

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder;

			try {
				builder = factory.newDocumentBuilder();
				ByteArrayInputStream is = new ByteArrayInputStream(dataIn.getBytes());

				doc = builder.parse(is);
			} catch (Throwable e) {
				e.printStackTrace();
			}

			// Unlike parseCurrentChannel, this method is not synchronized, and it returns at once
			// when the document cannot be built.
			if (doc == null) {
				return null;
			}

			Element rootElement = doc.getDocumentElement();

			NodeList channelElements = rootElement.getChildNodes();

			Element channelElement;
			Node nNode;
			try {
				// status and schedule supply attributes (code and id), message supplies its text,
				// and any other children are skipped.
				for (int i = 0; i < channelElements.getLength(); i++) {
					nNode = channelElements.item(i);

					if (nNode.getNodeType() == Node.ELEMENT_NODE) {

						channelElement = (Element) nNode;

						if (nNode.getNodeName().equals("status")) {
							Result.status_code = channelElement.getAttribute("code");
						}
						if (nNode.getNodeName().equals("schedule")) {
							Result.schedule_id = channelElement.getAttribute("id");
						}

						if (nNode.getNodeName().equals("message")) {
							Result.status_message = nNode.getTextContent();
						}

					}// endif

				}// endfor
			} // endtry
			catch (Throwable ex) {
				Log.e(TAG, "", ex);
			}
		}
		return Result;
	}

	// ==========================================================================

	private static List<DTOEvent> _fillVoidEvents(Date dateFrom, Collection<DTOEvent> levents) {
		DTOEvent event_currWalk;
		DTOEvent event_currentRow;
		DTOEvent event_dopo;

		// Works on a copy of the collection, but the event objects are shared, so the start and
		// end adjustments below also change the caller's events.
		List<DTOEvent> lordered = new ArrayList<DTOEvent>(levents);

		// controlla numero eventi ricevuti: 0, 1, N
		if (levents == null || levents.size() == 0) {
			// With no events, the result is a single all-day void event built for dateFrom.
			lordered.add(DTOFactory.getInstance().createVoidEventAllDay(dateFrom));

			return lordered;
		}
		// A single event is returned as is, with no void events before or after it and no
		// clipping.
		if (lordered.size() == 1) {
			return lordered;
		}

		Calendar calDateFrom = GregorianCalendar.getInstance();

		calDateFrom.setTime(dateFrom);

		// Sorting uses DTOEvent's natural ordering. The pairing loop below depends on it, since it
		// only compares each event with its neighbour.
		Collections.sort(lordered);

		calDateFrom.get(Calendar.DAY_OF_YEAR);

		for (int i = lordered.size() - 1; i >= 0; i--) {
			event_currWalk = lordered.get(i);
		}

		// ---------------------------------------------
		// costruisce un nuovo array con eventualita' eventi vuoti
		// richiede obbligatoriamente un array ordinato

		List<DTOEvent> lresult = new ArrayList<DTOEvent>();

		// The loop visits each adjacent pair (i, i+1) and adds event i; the last event is added
		// only in the i == size-2 branch. Example with two same-day events A and B separated by a
		// gap: the output gets A, void(A end, B start), B, void(B end, end of day) and, if A's
		// getMinutiStart is above zero, void(getInitDaySeconds of A, A start).
		for (int i = 0; i < lordered.size() - 1; i++) {
			event_currentRow = null;
			event_currWalk = lordered.get(i);
			lresult.add(event_currWalk);
			event_dopo = lordered.get(i + 1);

			// il primo evento deve partire dalle 00-0 e finire alle 24-0
			// se non in giornata inserisce eventi vuoti all'inizio e alla fine
			// ---------------------------------
			if (i == 0) {
				// Padding before the first event applies only when it starts and ends on the same
				// day and getMinutiStart is above zero. The void event is held in event_currentRow
				// and added at the end of the iteration.
				if (event_currWalk.getGiornoProgrammazioneStart() == event_currWalk.getGiornoProgrammazioneEnd() && event_currWalk.getMinutiStart() > 0) {
					event_currentRow = DTOFactory.getInstance().createVoidEvent(event_currWalk.getInitDaySeconds(), event_currWalk.scheduled_start_time);
				}
				// se il primo evento inizia il giorno precedente lo fa
				// partire dall'inizio della giornata dell'evento successivo
				if (event_currWalk.getGiornoProgrammazioneStart() < event_currWalk.getGiornoProgrammazioneEnd()) {
					// A first event whose start day is before its end day is clipped to start at
					// getInitDaySeconds of the next event, so it no longer reaches into the
					// earlier day.
					event_currWalk.scheduled_start_time = event_dopo.getInitDaySeconds();
				}
			}
			// ---------------------

			// ---------------------
			if (event_currWalk.scheduled_end_time < event_dopo.scheduled_start_time) {
				lresult.add(DTOFactory.getInstance().createVoidEvent(event_currWalk.scheduled_end_time, event_dopo.scheduled_start_time));
			}

			// --------------- ultimo evento,
			if (i == lordered.size() - 2) {
				lresult.add(event_dopo);
				// Padding after the last event applies when getMinutiEnd is under 1440 and the
				// event starts and ends on the same day.
				if (event_dopo.getMinutiEnd() < 1440 && event_dopo.getGiornoProgrammazioneStart() == event_dopo.getGiornoProgrammazioneEnd()) {
					lresult.add(DTOFactory.getInstance().createVoidEvent(event_dopo.scheduled_end_time, event_dopo.getEndDaySeconds()));
				}

				// se l'ultimo evento termina il giorno successivo lo fa
				// terminare alla fine della giornata dell'evento precedente
				if (event_dopo.getGiornoProgrammazioneStart() < event_dopo.getGiornoProgrammazioneEnd()) {
					// A last event that ends on a later day than it starts is clipped to end at
					// getEndDaySeconds of the event before it.
					event_dopo.scheduled_end_time = event_currWalk.getEndDaySeconds();
				}
			}

			if (event_currentRow != null) {
				lresult.add(event_currentRow);
			}

		} // endfor

		// Void events were appended out of order, since the leading pad comes after its
		// neighbours, so a final sort restores the sequence.
		Collections.sort(lresult);
		return lresult;

	}

	// ==========================================================================

	/**
	 * @return DTORecording, or null if it cannot be parsed or is not completed
	 */

	public synchronized static DTORecording parseRecording(InputStream ins) {

		// res stays null when the document cannot be built, when the version attribute is neither
		// 2.0 nor 1.0, or when the version parser throws or rejects the status.
		DTORecording res = null;

		Document doc = null;

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;

		try {
			builder = factory.newDocumentBuilder();
			doc = builder.parse(ins);
		} catch (Throwable e) {
			Log.e(TAG, "", e);
		}

		if (doc == null) {
			res = null;
		} else {

			Element element = doc.getDocumentElement();
			try {
				// Both tests run, but the root has one version value, so at most one parser is
				// called.
				if ("2.0".equals(element.getAttribute("version"))) {
					res = parse20(element);
				}
				if ("1.0".equals(element.getAttribute("version"))) {
					res = parse10(element);
				}
			} catch (Throwable e) {
				Log.e(TAG, "", e);
			}
		}

		return res;
	}

	private static DTORecording parse20(Element element) {
		DTORecording res;
		res = new DTORecording();
		res.version = 2;
		// ------------ scanning metadata
		Node metadata = element.getElementsByTagName("metadata").item(0);

		// The first metadata element anywhere under the root is used. Without one, metadata is
		// null, and the NullPointerException is caught by parseRecording, which then returns null.
		NodeList metadataitems = metadata.getChildNodes();

		for (int i = 0; i < metadataitems.getLength(); i++) {

			Node metadataitem = metadataitems.item(i);

			// Text and other nodes without attributes, and elements lacking a name attribute, are
			// skipped.
			if (metadataitem.getAttributes() == null) {
				continue;
			}

			if (metadataitem.getAttributes().getNamedItem("name") == null) {
				continue;
			}

			String name = metadataitem.getAttributes().getNamedItem("name").getTextContent();

			// ========== only completed recordings (status 4 or 7) are accepted
			if ("status".equals(name) && Integer.valueOf(metadataitem.getTextContent()) != 4 && Integer.valueOf(metadataitem.getTextContent()) != 7) {
				// This discards the whole record even if earlier items already filled res. A
				// non-numeric status throws instead, and parseRecording then returns null.
				return null;
			}

			if ("title".equals(name)) {
				res.setName(metadataitem.getTextContent());
			}

			if ("recordedStartDateTime".equals(name)) {
				// The value is multiplied by 1000, matching the scaling in parse10. Example: 1500
				// becomes 1500000.
				res.start_time = Long.parseLong(metadataitem.getTextContent()) * 1000;
			}

			if ("uri".equals(name)) {
				res.url = metadataitem.getTextContent();

				if (res.url != null) {
					try {
						// recordId is the text between ?record_id= (11 characters) and
						// &start_offs=. Example: a URL ending in ?record_id=42&start_offs=0 gives
						// 42. When the end marker is missing, idx2 is -1, substring throws, and
						// recordId becomes an empty string.
						int idx1 = res.url.indexOf("?record_id=") + 11;
						int idx2 = res.url.indexOf("&start_offs=");
						res.recordId = res.url.substring(idx1, idx2);
					} catch (Throwable e) {
						Log.e(TAG, "", e);
						res.recordId = "";
					}
				}
			}

			if ("recordedDuration".equals(name)) {
				// Version 2 takes the duration as given, whereas parse10 derives it from stop
				// minus start.
				res.duration = Integer.parseInt(metadataitem.getTextContent());
			}

			if ("channelName".equals(name)) {
				res.channel = metadataitem.getTextContent();
			}

		}

		// ----------------------- scanning epgInfo

		element.getElementsByTagName("epgInfo").item(0);

		// Only the first epgItem is read, and hasEPG records whether one exists.
		Node epgItem = element.getElementsByTagName("epgItem").item(0);

		res.hasEPG = false;

		if (epgItem != null) {

			res.hasEPG = true;

			NodeList epgitems = epgItem.getChildNodes();

			for (int i = 0; i < epgitems.getLength(); i++) {

				Node epgitem = epgitems.item(i);

				if (epgitem.getAttributes() == null) {
					continue;
				}

				if (epgitem.getAttributes().getNamedItem("name") == null) {
					continue;
				}

				String name = epgitem.getAttributes().getNamedItem("name").getTextContent();

				if ("description".equals(name)) {
					res.shortDescription = epgitem.getTextContent();
				}

				if ("longDescription".equals(name)) {
					res.longDescription = epgitem.getTextContent();
				}

				// This check runs after every item, so whichever of description and
				// longDescription comes first, identical texts leave shortDescription empty.
				if (res.longDescription != null && res.longDescription.equals(res.shortDescription)) {
					res.shortDescription = "";
				}

				if ("preview".equals(name)) {
					res.preview = epgitem.getTextContent();
				}

				if ("upnp:actor".equals(name)) {
					res.actors = epgitem.getTextContent();
				}

				// videoFormat becomes 169 for 1 and 43 for 0; any other text leaves it unchanged.
				if ("videoFormat_16_9".equals(name)) {
					String x = epgitem.getTextContent();

					if ("1".equals(x)) {
						res.videoFormat = 169;
					}
					if ("0".equals(x)) {
						res.videoFormat = 43;
					}
				}
			}

		}

		return res;
	}

	private static DTORecording parse10(Element rootElement) {

		DTORecording res;

		// Each field comes from the first element with that tag anywhere under the root. A missing
		// one makes item(0) null, and the exception propagates to parseRecording.
		String status = rootElement.getElementsByTagName("status").item(0).getTextContent();

		if (Integer.valueOf(status) != 4 && Integer.valueOf(status) != 7) {
			return null;
		}
		res = new DTORecording();
		res.version = 1;
		res.setName(rootElement.getElementsByTagName("name").item(0).getTextContent());
		res.start_time = Long.parseLong(rootElement.getElementsByTagName("start_time").item(0).getTextContent());
		res.url = rootElement.getElementsByTagName("url").item(0).getTextContent();

		long stop_time = Long.parseLong(rootElement.getElementsByTagName("stop_time").item(0).getTextContent());
		// Duration is computed before start_time is scaled, so it stays in the source unit.
		// Example: start 1000 and stop 4600 give duration 3600 and start_time 1000000.
		res.duration = (int) (stop_time - res.start_time);

		// milliseconds
		res.start_time *= 1000;

		// Version 1 fills only name, start, url, duration and channel, and recordId is never set
		// here.
		res.channel = rootElement.getElementsByTagName("channel").item(0).getTextContent();
		return res;
	}

	// ==========================================================================

	private static void vDebug(String s) {
	}

	/**
	 * Parses the scheduled recording remote list by scanning the raw text for
	 * the channel_id, name, id, scheduled_end_time and scheduled_start_time
	 * attributes.
	 * 
	 * @param ins
	 *            response text
	 * @return java.util.Map<String, DTOScheduledItem>
	 */
	public static Map<String, DTOScheduledItem> parseScheduledRecordings(String ins) throws ConnectException {

		// Scans the raw text with indexOf rather than building a DOM. After each channel_id value,
		// name and id are searched from that point, scheduled_end_time after the id, and
		// scheduled_start_time after the end time, so the attribute order in the text matters. A
		// null input gives an empty map.
		Map<String, DTOScheduledItem> res = new HashMap<String, DTOScheduledItem>();

		if (ins == null) {
			return res;
		}

		int pos;
		try {
			pos = ins.indexOf("channel_id=");
			while (pos >= 0) {

				try {
					DTOScheduledItem dtoScheduledItem = new DTOScheduledItem();

					// The value starts two characters after the =" found past pos and ends at the
					// next quote. Example: for channel_id="12" the substring is 12.
					int idxchidstart = ins.indexOf("=\"", pos + 1);
					int idxchidend = ins.indexOf("\"", idxchidstart + 2);

					String chid = ins.substring(idxchidstart + 2, idxchidend);

					pos = idxchidstart + 2;

					dtoScheduledItem.channel_id = ToolsUtilities.asLong(chid);

					int idxname = ins.indexOf("name=\"", pos);
					// Each offset added is the length of the searched token: 6 for name=", 4 for
					// id=", 20 for scheduled_end_time=" and 22 for scheduled_start_time=".
					int starttag = idxname + 6;
					int endtag = ins.indexOf("\"", idxname + 6);

					String name = ins.substring(starttag, endtag);

					// The name is cut from raw text, where entities such as &amp; are still
					// encoded, so it is unescaped here.
					name = StringEscapeUtils.unescapeXml(name);

					dtoScheduledItem.name = name;

					int idxid = ins.indexOf("id=\"", pos);
					starttag = idxid + 4;
					endtag = ins.indexOf("\"", idxid + 4);

					String id = ins.substring(starttag, endtag);

					dtoScheduledItem.schedule_id = id;

					pos = idxid + 4;

					int idxen = ins.indexOf("scheduled_end_time=\"", pos);
					starttag = idxen + 20;
					endtag = ins.indexOf("\"", idxen + 20);

					String end = ins.substring(starttag, endtag);

					dtoScheduledItem.end_time = ToolsUtilities.asLong(end);

					pos = idxen + 21;

					int idxst = ins.indexOf("scheduled_start_time=\"", pos);
					starttag = idxst + 22;
					endtag = ins.indexOf("\"", idxst + 22);

					String start = ins.substring(starttag, endtag);

					dtoScheduledItem.start_time = ToolsUtilities.asLong(start);

					pos = idxid + 23;
					// Items are keyed by getKey, so a later item with the same key replaces the
					// earlier one.
					res.put(dtoScheduledItem.getKey(), dtoScheduledItem);
				} catch (Throwable e) {
					// A failure on one item is logged, and scanning resumes from the last pos
					// value set, so the remaining items can still be read.
					Log.e(TAG, "", e);
				}

				pos = ins.indexOf("channel_id=", pos);
			}
		} catch (Throwable e) {
			Log.e(TAG, "", e);

		}

		return res;
	}

}
