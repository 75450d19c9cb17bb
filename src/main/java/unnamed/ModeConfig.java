package unnamed;

/**
 * MapView's current map, the same object as MapState (MapView.state, sceneData and scene).
 */
public final class ModeConfig extends MapState {

  public ModeConfig(MapView view) {
    super(view);
  }
}
