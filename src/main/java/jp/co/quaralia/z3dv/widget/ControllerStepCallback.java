package jp.co.quaralia.z3dv.widget;

/**
 * Each onUpdate() notification refreshes the owner's meter and pending layout.
 */
final class ControllerStepCallback extends UpdateHandler {
	private RawViewController owner = null;
	ControllerStepCallback(RawViewController c){
		owner = c;
	}
	@Override
	public final void onUpdate(){
		owner.refreshMeter();
	}
}
