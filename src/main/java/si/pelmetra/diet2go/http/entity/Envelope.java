package si.pelmetra.diet2go.http.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Base of every API reply: {"meta":{"code":200,"error_type":null,"error_message":null}, ...}.
 */
public class Envelope {

    @SerializedName("meta")
    private Meta meta;

    public Meta getMeta() {
        return meta;
    }

    /**
     * A reply is an error when its code is not 200 or it names an error type.
     */
    public boolean hasError() {
        return meta.code != 200 || meta.error_type != null;
    }

    /**
     * The server's error as an exception whose message is the error message.
     */
    public Exception getException() {
        return new Exception(meta.error_message);
    }

    public static class Meta {
        private int code;
        private String error_type;
        private String error_message;

        public int getCode() {
            return code;
        }

        public String getErrorType() {
            return error_type;
        }

        public String getErrorMessage() {
            return error_message;
        }

        @Override
        public String toString() {
            return String.format("Meta [code=%d, error_type=%s, error_message=%s]", code, error_type, error_message);
        }
    }
}
