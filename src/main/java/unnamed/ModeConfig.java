package unnamed;

/**
 * MapView's current map, the MapState that MapView.modeConfig holds.
 */
public final class ModeConfig extends MapState {

  public ModeConfig(MapView view) {
    super(view);
  }
}
