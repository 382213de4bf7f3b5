package listeners

/** Receives layout changes from an [app.util.AppUtils] subclass. */
interface Listener
