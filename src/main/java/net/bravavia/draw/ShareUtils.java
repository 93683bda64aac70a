package net.bravavia.draw;

import java.awt.BasicStroke;
import java.awt.geom.Path2D;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.OutputStream;
import java.util.List;

import org.jhotdraw.geom.DoubleStroke;

import net.bravavia.draw.serialise.BasicStrokePersistenceDelegate;
import net.bravavia.draw.serialise.DoubleStrokePersistenceDelegate;
import net.bravavia.draw.serialise.Path2DPersistenceDelegate;
import net.bravavia.draw.serialise.RailwayStrokePersistenceDelegate;
import net.bravavia.draw.util.RailwayStroke;

// PLACEHOLDER: being written (files issue); createEncoder is final
public class ShareUtils {

    public ShareUtils(MainFrame frame) {
    }

    /**
     * An XMLEncoder for drawings, with the persistence delegates of the strokes and paths that
     * items hold.
     */
    public static XMLEncoder createEncoder(OutputStream out) {
        XMLEncoder encoder = new XMLEncoder(out);
        encoder.setPersistenceDelegate(BasicStroke.class, new BasicStrokePersistenceDelegate());
        encoder.setPersistenceDelegate(DoubleStroke.class, new DoubleStrokePersistenceDelegate());
        encoder.setPersistenceDelegate(Path2D.Double.class, new Path2DPersistenceDelegate());
        encoder.setPersistenceDelegate(RailwayStroke.class, new RailwayStrokePersistenceDelegate());
        return encoder;
    }

    public File chooseCanvas() { return null; }
    public void readCanvas(File file) { }
    public void writeCanvas(File file) { }
    public void exportCanvas() { }
    public void exportPDF() { }
    public void exportSVG() { }
    public void exportPNG() { }
    public void snapshotPNG() { }
    public void readPictures() { }
    public void readPictures(List<File> files) { }
    public void readSVG() { }
    public void readSVG(List<File> files) { }
    public void readSVGMarkup(String markup) { }
    public List<File> getImageFiles() { return List.of(); }
}
