package CalneTia;

/** A caller's receiver of engine events, handed to ForwardingListener. */
public interface EngineListener extends EngineCallback {
}
