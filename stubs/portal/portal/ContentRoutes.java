package portal;

/** The portal replacement's URLs for one area of the app. */
class ContentRoutes {

    static void register(PortalServer server) {
    }
}
