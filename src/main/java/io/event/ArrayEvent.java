/*
 * Event raised from a javax.mail Transport that carries a kind code, three address arrays and a
 * message; dispatch calls onTypeOne for kind 1, onTypeTwo for kind 2 and onOtherType for any other
 * kind.
 */
package io.event;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Transport;

/**
 * 3つのアドレス配列とメッセージを持つイベントです。
 * 種類に応じて ArrayEventListener のメソッドを呼び分けます。
 */
public class ArrayEvent extends BaseEvent {

	protected int kind;
	/**
	 * Transient like the other arrays and the message, so serialization keeps only kind.
	 */
	protected transient Address[] firstArray;
	protected transient Address[] secondArray;
	protected transient Address[] thirdArray;
	protected transient Message result;

	public ArrayEvent(final Transport source, final int kind, final Address[] first, final Address[] second, final Address[] third, final Message result ) {
		super( source );

		this.kind = kind;
		this.firstArray = first;
		this.secondArray = second;
		this.thirdArray = third;
		this.result = result;
	}

	@Override
	public void dispatch(Object listener) {

		if ( kind == 1 )
			((ArrayEventListener)listener).onTypeOne( this );
		else if ( kind == 2 )
			((ArrayEventListener)listener).onTypeTwo( this );
		else
			((ArrayEventListener)listener).onOtherType( this );
	}
}
