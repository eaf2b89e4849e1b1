/*
 * Builds a Swing frame that turns a 90×90 picture into an icon by layering it over a chosen
 * background and under a highlight, all drawn onto a shadow canvas loaded from the /icon_new
 * resources. Opening a picture reads it, copies its pixels, gives them the background's alpha so
 * the picture takes the background's shape, then draws background, picture and light onto a fresh
 * shadow canvas shown in the label. Choosing a background color reloads the canvas and background
 * and redraws from the stored pixels. Saving writes the current canvas as PNG.
 */
package com.java.myshowimage;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

public class MyShowImage extends JFrame
{
    /**
     * SHOW_NULL until a picture has been composed, then SHOWING; ColorActionListener reads it to
     * skip redrawing while nothing has been opened.
     */
    private enum displayState{SHOW_NULL,SHOWING};
    private int[] mergePixArray = null;
    /**
     * ARGB pixels of the opened picture, row-major with width IMAGE_W, after convertImage has
     * rewritten their alpha; kept so a background change can redraw without rereading the file.
     */
    private int[] currentPixArray = null;
    /**
     * Row-major ARGB pixels of backGroundImage, BACKGROUND_W per row, which convertImage reads for
     * alpha.
     */
    private int[] backGroundPixArray = null;
    private String fileString = null;
    private JLabel imageLabel = null;
    private BufferedImage newImage;
    /**
     * Canvas that the label shows and Save writes; it is reloaded from the resource before each
     * compose so earlier drawing is discarded.
     */
    private BufferedImage shadowImage;
    private BufferedImage backGroundImage;
    private BufferedImage lightImage;
    /**
     * The background is 10 pixels wider than the picture, so the picture sits 5 pixels in from the
     * left edge, both in convertImage and in drawImage at x=5.
     */
    private final int BACKGROUND_W = 100;
    private final int BACKGROUND_H = 100;
    /**
     * Overwritten from the opened picture, which OpenListener accepts only at 90×90, so these stay
     * 90.
     */
    private int IMAGE_W = 90;
    private int IMAGE_H = 90;
    /**
     * Each name is both a menu label and, through the action command, the resource file
     * /icon_new/<name>.png.
     */
    private String[] backGroundColor = {"black","blue","green","orange","pink","purple","white","yellow"};
    private displayState display;
    
    public MyShowImage(String title)
    {
        super(title);
        setSize(300, 300);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        display = displayState.SHOW_NULL;
        
        JMenuBar jb = new JMenuBar();
        JMenu fileMenu = new JMenu("File");
        jb.add(fileMenu);
        JMenuItem openImageMenuItem = new JMenuItem("Open");
        fileMenu.add(openImageMenuItem);
        openImageMenuItem.addActionListener(new OpenListener());
        JMenuItem saveImageMenuItem = new JMenuItem("Save");
        fileMenu.add(saveImageMenuItem);
        saveImageMenuItem.addActionListener(new SaveListener());
        JMenuItem exitMenu = new JMenuItem("Exit");
        fileMenu.add(exitMenu);
        exitMenu.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                System.exit(0);
            }
        });
        
        JMenu backGroundMenu = new JMenu("BackGroud");
        jb.add(backGroundMenu);
        for(int i=0;i<backGroundColor.length;i++)
        {
            JMenuItem colorMenuItem = new JMenuItem(backGroundColor[i]);
            backGroundMenu.add(colorMenuItem);
            colorMenuItem.addActionListener(new ColorActionListener());
        }
        
        JMenu helpMenu = new JMenu("help");
        jb.add(helpMenu);
        JMenuItem helpMenuItem = new JMenuItem("instruction");
        helpMenu.add(helpMenuItem);
        helpMenuItem.addActionListener(new helpListener());
        JMenuItem aboutMenuItem = new JMenuItem("About");
        helpMenu.add(aboutMenuItem);
        aboutMenuItem.addActionListener(new aboutListener());
        
        setJMenuBar(jb);
        imageLabel = new JLabel("");
        JScrollPane pane = new JScrollPane(imageLabel);
        // On a read failure only "error" is printed and the field keeps its previous value, which
        // is why SaveListener and ColorActionListener check for null.
        try
        {
            shadowImage = ImageIO.read(getClass().getResource("/icon_new/shadow.png"));
            backGroundImage = ImageIO.read(getClass().getResource("/icon_new/blue.png"));
            lightImage = ImageIO.read(getClass().getResource("/icon_new/light.png"));
        }
        catch (IOException ex)
        {
            System.out.println("error");
        }
        add(pane,BorderLayout.CENTER);
        setVisible(true);
    }

    /**
     * Writes whatever shadowImage holds; before any picture is opened that is the plain shadow
     * resource.
     */
    private class SaveListener implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            if(shadowImage == null)
                return;
            JFileChooser jc = new JFileChooser();
            int returnValue = jc.showSaveDialog(null);
            if (returnValue == JFileChooser.APPROVE_OPTION)
            {
                File selectedFile = jc.getSelectedFile();   
                fileString = selectedFile.getAbsolutePath();
                // The suffix is always appended, so "C:\icons\a" becomes "C:\icons\a.png" and
                // "a.png" becomes "a.png.png"; the format name taken after the last dot is
                // therefore always "png".
                fileString += ".png";
                File saveFile = new File(fileString);
                String formatName = fileString.substring(fileString.lastIndexOf('.') + 1);
                try
                {
                    ImageIO.write(shadowImage, formatName, saveFile);
                }
                catch (IOException e1)
                {
                    e1.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Validates the chosen picture, then builds the composite; any IOException, including an
     * unreadable format, only shows a message and leaves the previous picture in place.
     */
    private class OpenListener implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            JFileChooser jc = new JFileChooser();
            int returnValue = jc.showOpenDialog(null);
            if (returnValue == JFileChooser.APPROVE_OPTION)
            {
                File selectedFile = jc.getSelectedFile();   
                if(selectedFile != null)
                {
                    fileString = selectedFile.getAbsolutePath();
                    System.out.println(fileString);
                    try
                    {
                        BufferedImage openedImage = ImageIO.read(new File(fileString));
                        // ImageIO gives null for a file that no reader knows.
                        if(openedImage == null)
                            throw new IOException("Not a picture: " + fileString);
                        if(openedImage.getWidth() != 90 || openedImage.getHeight() != 90)
                        {
                            JOptionPane.showMessageDialog(null,"Picture size error. Please place a picture of 90*90px.", "prompt", JOptionPane.INFORMATION_MESSAGE);
                            // Returning here skips repaint and leaves every field from the
                            // previous picture unchanged.
                            return;
                        }
                        newImage = openedImage;
                        IMAGE_W = newImage.getWidth();
                        IMAGE_H = newImage.getHeight();
                        shadowImage = ImageIO.read(getClass().getResource("/icon_new/shadow.png"));
                        // backGroundPixArray must be filled before convertImage runs, since
                        // convertImage returns null without it.
                        backGroundPixArray = getPixArray(backGroundImage,BACKGROUND_W,BACKGROUND_H);
                        currentPixArray = getPixArray(newImage,IMAGE_W,IMAGE_H);
                        int[] resultArray = convertImage(currentPixArray);
                        // Offset 0 and scan width IMAGE_W match the row-major layout from
                        // getPixArray, so the masked pixels map back to the same positions.
                        Image pic = createImage(new MemoryImageSource(IMAGE_W, IMAGE_H, resultArray,0, IMAGE_W));
                        // The icon wraps the same BufferedImage that is drawn on below, so the
                        // drawing shows once the frame repaints.
                        imageLabel.setIcon(new ImageIcon(shadowImage));
                        Graphics2D tmp = shadowImage.createGraphics();
                        // Order sets the layering: background over the shadow, picture at x=5 over
                        // the background, light over everything.
                        tmp.drawImage(backGroundImage, 0, 0, null);
                        tmp.drawImage(pic, 5, 0, null);
                        tmp.drawImage(lightImage, 0, 0, null);
                        tmp.dispose();
                        display = displayState.SHOWING;
                    }
                    catch (IOException ex)
                    {
                        System.out.println(ex);
                        JOptionPane.showMessageDialog(null,"Picture read error. " + ex.getMessage(), "prompt", JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            }
            repaint();
        }  
    }
    
    private class aboutListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            JOptionPane.showMessageDialog(null,"IconGen 1.0 Beta.\nCopy right: Example Corp.", "About", JOptionPane.INFORMATION_MESSAGE);
        }
    }
    
    private class helpListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            JOptionPane.showMessageDialog(null,"Only support pictures of 90*90px. Please change the picture size to 90*90px before it is opened.\nNote: This software will take a circular picture with a diameter of 88px out of the 90*90px picture. The left corners will be cut out.", "Help", JOptionPane.INFORMATION_MESSAGE);
        }
    }
    
    /**
     * Loads the background named by the menu item and, if a picture is shown, recomposes on a
     * fresh shadow canvas.
     */
    private class ColorActionListener implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            try
            {
                shadowImage = ImageIO.read(getClass().getResource("/icon_new/shadow.png"));
                // The action command is the menu text, so choosing "green" loads
                // /icon_new/green.png.
                backGroundImage = ImageIO.read(getClass().getResource("/icon_new/"+e.getActionCommand()+".png"));
            }
            catch (IOException ex)
            {
                System.out.println("error");
            }
            
            // backGroundImage is already replaced at this point, so a later Open composes on the
            // chosen color.
            if(displayState.SHOW_NULL == display)
                return;
            if(shadowImage == null || backGroundImage == null || newImage == null)
                return;
            backGroundPixArray = getPixArray(backGroundImage,BACKGROUND_W,BACKGROUND_H);
            // Reuses currentPixArray with the alpha that convertImage gave it when the picture was
            // opened; convertImage is not called here.
            Image pic = createImage(new MemoryImageSource(IMAGE_W, IMAGE_H,currentPixArray, 0, IMAGE_W));
            imageLabel.setIcon(new ImageIcon(shadowImage));
            Graphics2D tmp = shadowImage.createGraphics();
            tmp.drawImage(backGroundImage, 0, 0, null);
            tmp.drawImage(pic, 5, 0, null);
            tmp.drawImage(lightImage, 0, 0, null);
            tmp.dispose();
            display = displayState.SHOWING;
            repaint();
        }
    }
    
    /**
     * Copies a w×h region of an image into a new row-major array in the default ARGB model.
     */
    private int[] getPixArray(Image im, int w, int h) 
    {
        int pix[] = new int[w*h];  
        PixelGrabber pg = null;  
        try
        {
            // With offset 0 and scan size w, pixel (x, y) lands at index y*w + x.
            pg = new PixelGrabber(im, 0, 0, w, h, pix, 0, w);         
            // On failure the error is only printed and the array is returned anyway, with any
            // pixels not grabbed left as 0, which is fully transparent.
            if (pg.grabPixels() != true) 
            {  
                try 
                {  
                    throw new AWTException("pg error" + pg.status());  
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return pix;  
    }
    
    /**
     * Keeps the alpha in the top byte without shifting, so 0x80FF0000 gives 0x80000000; callers
     * compare against 0 and 0xff000000.
     */
    private int getPixAlpha(int pix)
    {
        return (pix & 0xFF000000);
    }
    
    // Gives each visible image pixel the alpha of the matching background pixel, unless that one is fully opaque.
    private int[] convertImage(int[] imagePixArray)
    {
        if(backGroundPixArray == null)
            return null;
        ColorModel.getRGBdefault();
        // For IMAGE_W 90 and BACKGROUND_W 100 the index is i + (row+1)*10 - 5: i=0 gives 5 (x=5,
        // y=0), i=90 gives 105 (x=5, y=1), and the last pixel i=8099 gives 8994 (x=94, y=89), so
        // only the first 90 background rows are read.
        for(int i=0;i<imagePixArray.length;i++)
        {
            // index of the matching pixel in the wider background image
            int backGroundIndex = i+(i/IMAGE_W+1)*(BACKGROUND_W-IMAGE_W)-(BACKGROUND_W-IMAGE_W)/2;
            // Fully transparent picture pixels stay as they are; where the background is
            // transparent, such as outside its circle, visible picture pixels take alpha 0 and the
            // corners are cut out.
            if(getPixAlpha(imagePixArray[i]) != 0)
            {
                if(0xff000000 != getPixAlpha(backGroundPixArray[backGroundIndex]))
                    imagePixArray[i] = (imagePixArray[i] & 0x00FFFFFF) | (backGroundPixArray[backGroundIndex] & 0xFF000000);
            }
        }
        // The argument is changed in place and the same array is returned, so currentPixArray
        // already holds the masked pixels.
        return imagePixArray;
    }

    /**
     * Builds the frame; the constructor makes it visible, and closing it or choosing Exit ends the
     * process.
     */
    public static void main(String[] args)
    {
        new MyShowImage("IconGen");
    }

}
