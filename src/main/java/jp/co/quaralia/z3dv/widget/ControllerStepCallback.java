package jp.co.quaralia.z3dv.widget;

/**
 * Each size() notification refreshes the owner's meter and pending layout.
 */
final class ControllerStepCallback extends UpdateHandler {
	private RawViewController owner = null;
	ControllerStepCallback(RawViewController c){
		owner = c;
	}
	@Override
	public final void size(){
		owner.refreshMeter();
	}
}
