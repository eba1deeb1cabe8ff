package unnamed;

/**
 * The app's component, made once by BaseApplication.createComponent when the application starts.
 */
public class AppComponent {
}
