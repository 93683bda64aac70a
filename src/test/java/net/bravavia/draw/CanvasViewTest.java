/*
 * Drives a real MainFrame to check the canvas view: z-order commands, click and band selection,
 * grouping, clipboard copy and paste, keys, and how the view's Document follows the canvas with
 * sync on or off. Each test starts from three squares at item indexes 0, 1 and 2, with canvas work
 * and menu commands run on the event thread.
 */
package net.bravavia.draw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.TransferHandler;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.bravavia.draw.enums.DrawingType;
import net.bravavia.draw.geom.DrawItem;
import net.bravavia.draw.geom.Figure;
import net.bravavia.draw.geom.FigureFactoryImpl;
import net.bravavia.draw.geom.Grouped;
import net.bravavia.draw.geom.Picture;
import net.bravavia.draw.network.Document;
import net.bravavia.draw.network.Operation;
import net.bravavia.draw.network.Request;
import net.bravavia.draw.network.Requests;

class CanvasViewTest {

    private MainFrame frame;
    private DrawingCanvas canvas;
    private CanvasView view;
    private DrawItem a, b, c;

    @BeforeEach
    void setUp() throws Exception {
        frame = CanvasTestSupport.frame();
        canvas = frame.getCanvas();
        view = canvas.getView();
        CanvasTestSupport.onEdt(() -> {
            // a spans 10 to 60 and b 40 to 90, so they overlap from 40 to 60; c at 200 to 250
            // touches neither.
            a = add(10, 10, 60, 60);
            b = add(40, 40, 90, 90);
            c = add(200, 200, 250, 250);
        });
    }

    /**
     * Builds a square between the two corners and appends it to the canvas as the top item.
     */
    private DrawItem add(double x0, double y0, double x1, double y1) {
        Figure f = new FigureFactoryImpl().createFigure(DrawingType.SQUARE);
        f.setStart(x0, y0);
        f.setEnd(x1, y1);
        f.setPoints(DrawingType.SQUARE);
        f.setPath();
        f.setEndPoints();
        view.addItemToCanvas(f);
        return f;
    }

    private List<DrawItem> items() {
        return view.getItemStore().getItems();
    }

    private void menu(String command) throws Exception {
        CanvasTestSupport.onEdt(() -> frame.actionPerformed(new ActionEvent(frame, 0, command)));
    }

    @Test
    void zOrderCommandsMoveTheSelectedItem() throws Exception {
        // Index 2 is c. SendToBack gives c, a, b; BringForwards moves it one step up to a, c, b;
        // BringToFront puts it last; SendBackwards moves it one step down.
        CanvasTestSupport.onEdt(() -> view.setSelected(2));
        menu("SendToBack");
        assertEquals(List.of(c, a, b), items());
        menu("BringForwards");
        assertEquals(List.of(a, c, b), items());
        menu("BringToFront");
        assertEquals(List.of(a, b, c), items());
        menu("SendBackwards");
        assertEquals(List.of(a, c, b), items());
    }

    @Test
    void clickSelectsTheTopItemAndShiftClickAdds() throws Exception {
        // (50, 50) lies in both a and b; b, added later and so on top, is the one selected.
        CanvasTestSupport.click(canvas, 50, 50, 1);
        assertEquals(List.of(b), view.getSelectedDrawItems());
        CanvasTestSupport.onEdt(() -> canvas.setMultiSelectEnabled(true));
        // With multi-select on, clicking c adds it to b; with it off, a click on empty canvas
        // clears the selection.
        CanvasTestSupport.click(canvas, 220, 220, 1);
        assertEquals(2, view.getSelectedDrawItems().size());
        CanvasTestSupport.onEdt(() -> canvas.setMultiSelectEnabled(false));
        CanvasTestSupport.click(canvas, 500, 500, 1);
        assertTrue(view.getSelectedDrawItems().isEmpty());
    }

    @Test
    void bandSelectionStaysForTheContextMenuAndKeepsItsOrder() throws Exception {
        // The band from (0, 0) to (100, 100) encloses a and b but not c, and the selection lists
        // them in item order.
        CanvasTestSupport.drag(canvas, 0, 0, 0, 50, 50, 100, 100);
        assertEquals(List.of(a, b), view.getSelectedDrawItems());
        // A plain click on empty canvas afterwards selects nothing.
        CanvasTestSupport.click(canvas, 500, 500, 1);
        assertTrue(view.getSelectedDrawItems().isEmpty());
        // A right click on a selected item keeps the whole selection.
        CanvasTestSupport.drag(canvas, 0, 0, 0, 100, 100);
        CanvasTestSupport.onEdt(() -> canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), MouseEvent.BUTTON3_DOWN_MASK, 80, 80, 1, false, MouseEvent.BUTTON3)));
        assertEquals(List.of(a, b), view.getSelectedDrawItems());
        // Items already at the back keep their order.
        menu("SendBackwards");
        assertEquals(List.of(a, b, c), items());
    }

    @Test
    void groupMovesAsOneAndUngroups() throws Exception {
        CanvasTestSupport.drag(canvas, 0, 0, 0, 100, 100);
        menu("Group");
        assertEquals(2, items().size());
        Grouped group = assertInstanceOf(Grouped.class, view.getSelectedDrawItem());
        // Dragging the group by a point on it moves both members.
        CanvasTestSupport.drag(canvas, 0, 20, 20, 40, 50);
        // The group's bounds run 10 to 90 on both axes; the drag moves by (20, 30), so it becomes
        // x 30, y 40, 80 by 80.
        assertEquals(new Rectangle2D.Double(30, 40, 80, 80), group.getBounds());
        menu("Ungroup");
        assertEquals(3, items().size());
        // After ungrouping, a starts at 10 + 20 = 30 and b at 40 + 20 = 60, while c stays at 200.
        assertEquals(List.of(30d, 60d, 200d), items().stream().map(i -> i.getBounds().getMinX()).sorted().toList());
    }

    @Test
    void copyThenPasteThroughTheSystemClipboardAddsShiftedCopiesOfTheSelection() throws Exception {
        CanvasTestSupport.drag(canvas, 0, 0, 0, 100, 100);
        CanvasTestSupport.onEdt(() -> {
            TransferHandler handler = canvas.getTransferHandler();
            Clipboard clipboard = canvas.getToolkit().getSystemClipboard();
            // Copy and paste run in one event-thread task through the real system clipboard.
            handler.exportToClipboard(canvas, clipboard, TransferHandler.COPY);
            handler.importData(canvas, clipboard.getContents(null));
        });
        // Three originals plus two pasted copies, appended after c at indexes 3 and 4 in the order
        // of a and b.
        assertEquals(5, items().size());
        for (int i = 0; i < 2; i++) {
            DrawItem copied = items().get(i);
            DrawItem pasted = items().get(3 + i);
            assertNotSame(copied, pasted);
            assertEquals(copied.getBounds().getMinX() + 20, pasted.getBounds().getMinX(), 0.01);
            assertEquals(((Figure) copied).getPath().getBounds2D().getHeight(),
                    ((Figure) pasted).getPath().getBounds2D().getHeight(), 0.01);
        }
    }

    private void key(int code) throws Exception {
        KeyEvent e = new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
        // The event goes straight to each key listener's keyPressed, on the event thread, rather
        // than through dispatchEvent.
        CanvasTestSupport.onEdt(() -> java.util.Arrays.stream(canvas.getKeyListeners()).forEach(l -> l.keyPressed(e)));
    }

    @Test
    void arrowShiftAndDeleteKeys() throws Exception {
        CanvasTestSupport.onEdt(() -> view.setSelected(0));
        key(KeyEvent.VK_RIGHT);
        // The right arrow moves the selected a by one unit, from 10 to 11.
        assertEquals(11, a.getBounds().getMinX(), 0.01);
        key(KeyEvent.VK_SHIFT);
        assertTrue(canvas.isMultiSelectEnabled());
        key(KeyEvent.VK_DELETE);
        assertEquals(List.of(b, c), items());
    }

    private List<Request> documentRequests() throws Exception {
        // Changes reach the Document off the event thread: wait for the sync queue to empty.
        for (int i = 0; i < 3; i++) {
            // An empty task waits out the events queued before it and the sleep gives the sync
            // time, three rounds in all, about 600 ms.
            CanvasTestSupport.onEdt(() -> { });
            TimeUnit.MILLISECONDS.sleep(200);
        }
        return view.getDocument().getRequests(view.getDocument().getInitialToken()).getRequests();
    }

    @Test
    void enabledSyncKeepsTheDocumentEqualToTheCanvas() throws Exception {
        menu("Enact");
        assertTrue(view.getEnableSync());
        // Turning sync on with the three items present leaves three requests in the document.
        assertEquals(3, documentRequests().size());
        CanvasTestSupport.onEdt(() -> {
            view.setSelected(0);
            view.deleteSelectedItem();
        });
        List<Request> requests = documentRequests();
        // Deleting a leaves two requests that aren't DELETE, as many as the items left.
        assertEquals(2, requests.stream().filter(r -> r.getCommand() != Operation.DELETE).count());
        menu("Sync");
        documentRequests();
        assertEquals(2, items().size());
        assertEquals(b.getBounds(), items().get(0).getBounds());
    }

    @Test
    void aDeletionReachesAClientWhoseTokenIsOlder() {
        // Uses a bare Document; the token comes from reading an empty Requests after a was added.
        Document document = new Document();
        document.addItem(0, a);
        String token = document.readRequests(new Requests()).getToken();
        document.deleteItem(0);
        List<Request> sent = document.getRequests(token).getRequests();
        // A client holding that token is sent the deletion as exactly one DELETE request.
        assertEquals(List.of(Operation.DELETE), sent.stream().map(Request::getCommand).toList());
    }

    @Test
    void withSyncOnANewDrawingTakesItemsAfterAPictureWasDeleted() throws Exception {
        menu("Enact");
        CanvasTestSupport.onEdt(() -> {
            // A 30 by 20 image picture at (300, 300) becomes item index 3 and is deleted before
            // the document is cleared.
            Picture picture = new Picture(300, 300);
            picture.setImage(view.setImageItem(new ImageItem(new BufferedImage(30, 20, BufferedImage.TYPE_INT_ARGB))), 30, 20);
            view.addItemToCanvas(picture);
            view.setSelected(3);
            view.deleteSelectedItem();
            view.clearDocument();
            add(10, 10, 60, 60);
        });
        // After clearDocument the canvas holds only the square added afterwards.
        assertEquals(1, items().size());
    }

    @Test
    void disabledSyncLeavesTheDocumentUntouched() throws Exception {
        CanvasTestSupport.onEdt(() -> add(300, 300, 320, 320));
        // Before any Enact, adding an item puts no request in the document.
        assertTrue(documentRequests().isEmpty());
        menu("Enact");
        menu("Enact");
        CanvasTestSupport.onEdt(() -> add(400, 400, 420, 420));
        // After Enact is chosen twice, adding one more item leaves four requests in the document.
        assertEquals(4, documentRequests().size());
    }
}
