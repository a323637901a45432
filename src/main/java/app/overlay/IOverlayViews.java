package app.overlay;

/**
 * The states of the overlay's talk button, as Overlay.setState takes them.
 */
public interface IOverlayViews {
    int State_Idle = 0;
    int State_Talking = 1;
    int State_Receiving = 2;
}
