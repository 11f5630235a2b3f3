package si.pelmetra.diet2go.http.entity.msg;

/**
 * One conversation of the inbox list. No screen reads its fields yet, so gson skips the keys.
 */
public class Conversation {
}
