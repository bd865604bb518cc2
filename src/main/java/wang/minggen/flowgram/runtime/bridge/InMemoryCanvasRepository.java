/*
 * Keeps every saved canvas version in memory per bizType and bizId pair, newest first.
 */
package wang.minggen.flowgram.runtime.bridge;

import java.util.*;
import java.util.stream.Collectors;

public class InMemoryCanvasRepository implements CanvasRepository {
    /**
     * Keyed by a two-element list, whose equals and hashCode compare both parts. Each value list
     * holds the newest version at index 0.
     */
    private final Map<List<String>, List<BridgeCanvas>> canvases = new LinkedHashMap<>();

    @Override
    public synchronized void save(BridgeCanvas canvas) {
        canvases.computeIfAbsent(Arrays.asList(canvas.getBizType(), canvas.getBizId()), key -> new ArrayList<>()).add(0, canvas);
    }

    @Override
    public synchronized List<BridgeCanvas> versions(String bizType, String bizId) {
        // Returns a copy, so callers cannot change the stored history; an unknown key gives an
        // empty list.
        return new ArrayList<>(canvases.getOrDefault(Arrays.asList(bizType, bizId), new ArrayList<>()));
    }

    @Override
    public synchronized List<BridgeCanvas> latest() {
        // Lists are created only by save, which adds an entry at once, so get(0) always finds one.
        return canvases.values().stream().map(versions -> versions.get(0)).collect(Collectors.toList());
    }

    @Override
    public synchronized boolean delete(String bizType, String bizId) {
        return canvases.remove(Arrays.asList(bizType, bizId)) != null;
    }
}
