package com.selvirio.common.eventbus;

import com.google.common.eventbus.EventBus;
import com.selvirio.objectbase.AbstractLoggingObject;

/**
 * Registers its subclass's @Subscribe methods on the event bus it is handed.
 */
public abstract class AbstractEventBusUser extends AbstractLoggingObject {

	private EventBus eventBus;

	public EventBus getEventBus() {
		return eventBus;
	}

	/**
	 * Unregisters from the old bus first, so the object is never subscribed on two buses. Null
	 * leaves it on none.
	 */
	public void setEventBus(EventBus eventBus) {
		if (this.eventBus != null) {
			this.eventBus.unregister(this);
		}
		this.eventBus = eventBus;
		if (eventBus != null) {
			eventBus.register(this);
		}
	}

	public void destroy() {
		setEventBus(null);
	}
}
