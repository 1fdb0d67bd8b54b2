/*
 * Pairs a row's id with its text. Each ListSelector row stores one as its tag.
 */
package unnamed;

/**
 * One row of a ListSelector: the id it was added with and its text.
 */
public class QualityOption {
    public final int id;
    public final String text;

    public QualityOption(int id, String text) {
        this.id = id;
        this.text = text;
    }
}
