package net.bravavia.draw;

import java.awt.image.BufferedImage;
import java.time.Instant;

/**
 * The image data of one entry of the view's image list. Pictures and maps hold the index of
 * their entry; the reference count tells how many items use it.
 */
public class ImageItem {
    private BufferedImage image;
    private String format = "PNG";
    private int referenceCount;
    private Instant created = Instant.now();

    public ImageItem(BufferedImage image) {
        this.image = image;
    }

    /** An entry whose image is drawn later, as for a copied map. */
    public ImageItem(Instant created) {
        this.created = created;
    }

    public BufferedImage getImage() {
        return image;
    }

    public void setImage(BufferedImage image) {
        this.image = image;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public int getReferenceCount() {
        return referenceCount;
    }

    public void setReferenceCount(int referenceCount) {
        this.referenceCount = referenceCount;
    }

    public Instant getCreated() {
        return created;
    }
}
