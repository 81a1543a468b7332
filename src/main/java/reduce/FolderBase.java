package reduce;

/**
 * Adds nothing to Folder; it only gives that type another name.
 */
public abstract class FolderBase extends Folder {
}
