package taurus.academia.app;

/** Permissions options for the `taurus.academia.app` package.
  */
public final class Manifest {
    /** Permission options. */
    public static final class permission {
        /* Permission option for receive adm message. */
        public static final String RECEIVE_ADM_MESSAGE = "taurus.academia.app.permission.RECEIVE_ADM_MESSAGE";
        /* Permission option for c2d message. */
        public static final String C2D_MESSAGE = "taurus.academia.app.permission.C2D_MESSAGE";
    }
}
