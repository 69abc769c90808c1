/*
 * Event whose dispatch maps kinds 1, 2 and 3 to the matching TypedEventListener callback; any
 * other kind reaches no callback at all.
 */
package io.event;

/**
 * 種類に応じて TypedEventListener のメソッドを呼び分けるイベントです。
 */
public class TypedEvent extends BaseEvent {

	protected int kind;

	public TypedEvent( final Object source, final int kind ) {
		super( source );

		this.kind = kind;
	}

	@Override
	public void dispatch(final Object listener ) {

		if ( kind == 1 ) {
			((TypedEventListener)listener).onTypeOne( this );
		}
		else if ( kind == 2 ) {
			((TypedEventListener)listener).onTypeTwo( this );
		}
		else if ( kind == 3 ) {
			((TypedEventListener)listener).onTypeThree( this );
		}
	}
}
