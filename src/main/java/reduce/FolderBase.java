package reduce;

/**
 * Adds nothing to BaseFolder; it only gives that type another name.
 */
public abstract class FolderBase extends BaseFolder {
}
