package unnamed;

/**
 * Type argument of the app's activities and fragments: marks them as parts of the Huanzhe app.
 */
public interface HuanzheApi {
}
