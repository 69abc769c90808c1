/*
 * Abstract EventObject that routes itself to a listener through dispatch, with each subclass
 * choosing the callback.
 */
package io.event;

import java.util.EventObject;

/**
 * EventObjectを継承した汎用イベントです。
 *
 */
public abstract class BaseEvent extends EventObject {

	public BaseEvent( final Object source ) {
		super( source );
	}

	abstract public void dispatch( final Object listener );
}
