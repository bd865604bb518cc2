package wang.minggen.flowgram.runtime.bridge;

import java.util.List;

public interface CanvasRepository {
    void save(BridgeCanvas canvas);

    /** Newest first. */
    List<BridgeCanvas> versions(String bizType, String bizId);

    /** The newest version of each canvas. */
    List<BridgeCanvas> latest();

    boolean delete(String bizType, String bizId);
}
