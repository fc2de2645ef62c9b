package jp.co.quaralia.z3dv.widget;

/**
 * Update handler whose onUpdate() just redraws the given status view.
 */
final class ViewInvalidator extends UpdateHandler {
  private GraphStatusView view = null;
  ViewInvalidator(final GraphStatusView view) {
    super();
    this.view = view;
  }
  @Override
  public final void onUpdate() {
    view.invalidate();
  }
}
