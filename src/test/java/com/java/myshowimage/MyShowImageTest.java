/*
 * Exercises the window end to end from the test thread. Menu clicks are posted to the event
 * thread, dialogs are found by polling and answered, and the result is read back as the image
 * behind the first label of the content pane. The frame field is shared by a test and its helpers
 * and is disposed after each test. Exit is checked in a child JVM whose main starts the program
 * and clicks the Exit item.
 */
package com.java.myshowimage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the window through its real menu items on the event thread; the modal file chooser and
 * message dialogs are answered from the test thread. Needs a display (xvfb-run where there is none).
 */
public class MyShowImageTest
{
    /**
     * Each test gets a fresh folder for its generated pictures and saved files.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private MyShowImage frame;

    @After
    public void closeWindow() throws Exception
    {
        // Stays null when a test fails before creating or finding its window.
        if (frame != null)
            SwingUtilities.invokeAndWait(() -> frame.dispose());
    }

    @Test
    public void mainOpensTheWindowWithItsMenus() throws Exception
    {
        // main builds and shows the window itself, so the test finds it among the showing frames
        // instead of constructing one.
        MyShowImage.main(new String[0]);
        frame = shownFrame();
        StringBuilder menus = new StringBuilder();
        JMenuBar bar = frame.getJMenuBar();
        for (int m = 0; m < bar.getMenuCount(); m++)
        {
            JMenu menu = bar.getMenu(m);
            menus.append(menu.getText()).append(':');
            for (int i = 0; i < menu.getItemCount(); i++)
                menus.append(' ').append(menu.getItem(i).getText());
            menus.append(';');
        }
        assertEquals("File: Open Save Exit;BackGroud: black blue green orange pink purple white yellow;help: instruction About;",
            menus.toString());
    }

    @Test
    public void openCutsA90PictureToTheDiscAndRefusesOtherSizes() throws Exception
    {
        frame = new MyShowImage("IconGen");
        choose("Open", picture(80));
        // A refused size sets no icon, so composite() returns null.
        assertTrue(answerMessage()[1].startsWith("Picture size error."));
        assertNull(composite());

        choose("Open", picture(90));
        // The empty task queued by flush runs only after the Open handler has finished on the
        // event thread, so the icon is set before it is read.
        flush();
        BufferedImage shown = composite();
        assertEquals("picture", 0xFFFF0000, shown.getRGB(50, 45));
        assertEquals("default disc where the picture is transparent", 0xFF0000FF, shown.getRGB(20, 45));
        // Shifting the ARGB value right by 24 leaves its alpha byte, and 0 there means fully
        // transparent.
        assertEquals("picture corner outside the disc", 0, shown.getRGB(5, 0) >>> 24);

        // A file that ImageIO cannot decode must give a separate read-error message.
        File text = temp.newFile();
        Files.write(text.toPath(), "not a picture".getBytes("US-ASCII"));
        choose("Open", text);
        assertTrue(answerMessage()[1].startsWith("Picture read error."));
    }

    @Test
    public void backGroundColourRedrawsTheCompositeOrWaitsForTheNextOpen() throws Exception
    {
        frame = new MyShowImage("IconGen");
        click(item("yellow"));
        flush();
        // A colour picked before any picture draws nothing, but it is expected to apply to the
        // next Open, as checked below.
        assertNull(composite());
        choose("Open", picture(90));
        flush();
        assertEquals(0xFFFFFF00, composite().getRGB(20, 45));
        // A refused Open after a good one must keep the earlier composite, which the loop then
        // redraws in each colour.
        choose("Open", picture(80));
        answerMessage();

        Set<Integer> discs = new HashSet<>();
        JMenu colours = frame.getJMenuBar().getMenu(1);
        for (int i = 0; i < colours.getItemCount(); i++)
        {
            click(colours.getItem(i));
            flush();
            assertEquals(0xFFFF0000, composite().getRGB(50, 45));
            assertEquals("right edge of the 90 px picture", 0xFFFF0000, composite().getRGB(90, 45));
            // Whatever the colour, the disc under the transparent square must be fully opaque.
            assertEquals(0xFF, composite().getRGB(20, 45) >>> 24);
            discs.add(composite().getRGB(20, 45));
        }
        // Each colour item must give a different disc pixel, so the set holds one entry per item.
        assertEquals(colours.getItemCount(), discs.size());
    }

    @Test
    public void saveWritesTheShownCompositeAsPng() throws Exception
    {
        frame = new MyShowImage("IconGen");
        choose("Open", picture(90));
        flush();
        choose("Open", picture(80));
        answerMessage();
        File saved = new File(temp.getRoot(), "badge.png");
        choose("Save", new File(temp.getRoot(), "badge"));
        flush();
        // Bytes 1 to 3 of any PNG file spell "PNG" after the leading signature byte. The program
        // is expected to add the .png extension to the chosen name.
        assertEquals("PNG", new String(Files.readAllBytes(saved.toPath()), 1, 3, "US-ASCII"));
        BufferedImage shown = composite();
        // Every pixel of the 100*100 composite is compared, read row by row with a scan width of
        // 100.
        assertArrayEquals(shown.getRGB(0, 0, 100, 100, null, 0, 100),
            ImageIO.read(saved).getRGB(0, 0, 100, 100, null, 0, 100));
    }

    @Test
    public void helpItemsShowTheirOwnText() throws Exception
    {
        frame = new MyShowImage("IconGen");
        click(item("instruction"));
        String[] instruction = answerMessage();
        assertEquals("Help", instruction[0]);
        assertTrue(instruction[1].startsWith("Only support pictures of 90*90px."));
        click(item("About"));
        String[] about = answerMessage();
        assertEquals("About", about[0]);
        assertTrue(about[1].startsWith("IconGen 1.0 Beta."));
    }

    @Test
    public void exitEndsTheProgram() throws Exception
    {
        // The Exit item must end the whole JVM, so it runs in a child JVM started with this
        // class's main on the same class path.
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), MyShowImageTest.class.getName()).start();
        try
        {
            // waitFor returns false if the child is still alive after 60 seconds.
            assertTrue("the program is still running", child.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, child.exitValue());
        }
        finally
        {
            // This kills the child if the wait timed out or an assertion failed, and has no effect
            // once the child has exited.
            child.destroyForcibly();
        }
    }

    /** The child JVM of exitEndsTheProgram: starts the program and clicks File > Exit. */
    public static void main(String[] args) throws Exception
    {
        MyShowImage.main(args);
        MyShowImageTest test = new MyShowImageTest();
        test.frame = shownFrame();
        SwingUtilities.invokeAndWait(() -> test.item("Exit").doClick());
    }

    private static MyShowImage shownFrame()
    {
        // Returns the first showing MyShowImage frame, which main has already made visible.
        for (Frame shown : Frame.getFrames())
            if (shown instanceof MyShowImage && shown.isShowing())
                return (MyShowImage) shown;
        throw new AssertionError("no window shown");
    }

    private JMenuItem item(String text)
    {
        JMenuBar bar = frame.getJMenuBar();
        for (int m = 0; m < bar.getMenuCount(); m++)
            for (int i = 0; i < bar.getMenu(m).getItemCount(); i++)
                if (bar.getMenu(m).getItem(i).getText().equals(text))
                    return bar.getMenu(m).getItem(i);
        throw new AssertionError("no menu item " + text);
    }

    private static void click(JMenuItem item)
    {
        // invokeLater is used because the click may open a modal dialog that blocks the event
        // thread until answered. An invokeAndWait here would block the test thread that must
        // answer it.
        SwingUtilities.invokeLater(() -> item.doClick());
    }

    private static void flush() throws Exception
    {
        // Returns once every event queued before it has been handled.
        SwingUtilities.invokeAndWait(() -> { });
    }

    private void choose(String itemText, File file) throws Exception
    {
        click(item(itemText));
        // Polls until the chooser's dialog is showing, then selects and approves the file on the
        // event thread.
        JFileChooser chooser = showing(JFileChooser.class);
        SwingUtilities.invokeAndWait(() ->
        {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    /** Closes the shown message dialog and returns its title and message. */
    private static String[] answerMessage() throws Exception
    {
        JOptionPane pane = showing(JOptionPane.class);
        // The title comes from the dialog around the pane. String.valueOf lets a non-string or
        // null message be returned as text.
        String[] shown = {((Dialog) SwingUtilities.getWindowAncestor(pane)).getTitle(), String.valueOf(pane.getMessage())};
        // Setting the pane's value makes the dialog that JOptionPane created close itself.
        SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
        return shown;
    }

    private static <T extends Component> T showing(Class<T> type) throws InterruptedException
    {
        // Polls every 100 ms, giving up after 100 tries, about 10 seconds.
        for (int tries = 0; tries < 100; tries++)
        {
            for (Window window : Window.getWindows())
            {
                // Only showing dialogs are searched, so components of the main frame never match.
                T found = window instanceof Dialog && window.isShowing() ? find(window, type) : null;
                if (found != null)
                    return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    private static <T extends Component> T find(Container container, Class<T> type)
    {
        for (Component child : container.getComponents())
        {
            // Searches depth-first and returns the first match in component order.
            if (type.isInstance(child))
                return type.cast(child);
            T found = child instanceof Container ? find((Container) child, type) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    private BufferedImage composite()
    {
        // The icon stays null until an Open is accepted.
        ImageIcon icon = (ImageIcon) find(frame.getContentPane(), JLabel.class).getIcon();
        return icon == null ? null : (BufferedImage) icon.getImage();
    }

    /** A red picture of size*size px with a transparent 20*20 px square at (10,35). */
    private File picture(int size) throws Exception
    {
        // For size 90 the transparent square covers x 10 to 29 and y 35 to 54 of the picture.
        // Everything else is opaque red.
        BufferedImage picture = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, size, size);
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(10, 35, 20, 20);
        g.dispose();
        File file = temp.newFile();
        ImageIO.write(picture, "png", file);
        return file;
    }
}
