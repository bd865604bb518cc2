/*
 * Envelope for bridge API replies: success carries data with no code or message, and failure
 * carries a code and message with no data.
 */
package wang.minggen.flowgram.runtime.bridge;

import lombok.*;

@Data
@AllArgsConstructor
public class BridgeApiResponse<T> {
    private boolean success;
    private String code;
    private String message;
    private T data;

    public static <T> BridgeApiResponse<T> success(T data) {
        return new BridgeApiResponse<T>(true, null, null, data);
    }

    public static <T> BridgeApiResponse<T> failure(String code, String message) {
        return new BridgeApiResponse<T>(false, code, message, null);
    }
}
