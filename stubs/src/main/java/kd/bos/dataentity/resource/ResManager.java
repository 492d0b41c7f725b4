// Stand-in for the host's resource manager: there are no translations here, so the text comes back as given.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project) {
        return text;
    }
}
