// Stand-in for the host platform: event log (java.util.logging + a list the host can read)
package emds.util;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventHelper {
	private static final Logger LOGGER = Logger.getLogger("emds.runtime.event");
	private static final List<LoggedEvent> EVENTS = new ArrayList<LoggedEvent>();

	public static void logException(EventType type, EventSource source, EventAction action, String message,
			ScenarioContext scenarioContext, ThrowableInfo throwableInfo) {
		LoggedEvent event = new LoggedEvent(type, source, action, message, scenarioContext, throwableInfo);
		synchronized (EVENTS) {
			EVENTS.add(event);
		}
		Level level = type == EventType.ERROR ? Level.SEVERE : type == EventType.WARNING ? Level.WARNING : Level.INFO;
		LOGGER.log(level, event.toString());
	}

	/** extra: further context information (null here) */
	public static ScenarioContext createScenarioContext(String channelName, String scenarioId,
			ElementContext elementContext, Object extra) {
		return new ScenarioContext(channelName, scenarioId, elementContext);
	}

	public static ElementContext createElementContext(Reference<?> element) {
		return new ElementContext(element);
	}

	public static ThrowableInfo createFromThrowable(String channelName, Throwable t) {
		return new ThrowableInfo(t == null ? null : t.getClass().getName());
	}

	/** the events logged so far, oldest first */
	public static List<LoggedEvent> getLoggedEvents() {
		synchronized (EVENTS) {
			return new ArrayList<LoggedEvent>(EVENTS);
		}
	}

	public static void clearLoggedEvents() {
		synchronized (EVENTS) {
			EVENTS.clear();
		}
	}

	/** where an event happened: channel, scenario, element */
	public static class ScenarioContext {
		private final String channelName;
		private final String scenarioId;
		private final ElementContext elementContext;

		ScenarioContext(String channelName, String scenarioId, ElementContext elementContext) {
			this.channelName = channelName;
			this.scenarioId = scenarioId;
			this.elementContext = elementContext;
		}

		@Override
		public String toString() {
			return channelName + "@" + scenarioId + (elementContext != null ? " " + elementContext : "");
		}
	}

	/** the scenario element of an event */
	public static class ElementContext {
		private final Reference<?> element;

		ElementContext(Reference<?> element) {
			this.element = element;
		}

		@Override
		public String toString() {
			return String.valueOf(element);
		}
	}

	/** the exception of an event */
	public static class ThrowableInfo {
		private final String className;

		ThrowableInfo(String className) {
			this.className = className;
		}
	}

	/** one logged event */
	public static class LoggedEvent {
		private final EventType type;
		private final EventSource source;
		private final EventAction action;
		private final String message;
		private final ScenarioContext scenarioContext;
		private final ThrowableInfo throwableInfo;

		LoggedEvent(EventType type, EventSource source, EventAction action, String message,
				ScenarioContext scenarioContext, ThrowableInfo throwableInfo) {
			this.type = type;
			this.source = source;
			this.action = action;
			this.message = message;
			this.scenarioContext = scenarioContext;
			this.throwableInfo = throwableInfo;
		}

		public EventType getType() {
			return type;
		}

		public String getMessage() {
			return message;
		}

		@Override
		public String toString() {
			return type + " " + source + " " + action + " [" + scenarioContext + "] " + message
					+ (throwableInfo != null ? " (" + throwableInfo.className + ")" : "");
		}
	}
}
