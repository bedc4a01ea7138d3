// Stand-in for the business platform's resource manager: the text is the message.
package kd.bos.dataentity.resource;

public final class ResManager {
    public static String loadKDString(String text, String key, String project) {
        // This stub returns the text as given, whereas the platform looks it up by key and
        // project.
        return text;
    }
}
