/*
 * Imports SVG content into the application as vector images on a background thread, from either a
 * list of files or a single markup string. doInBackground builds a Deserialiser that runs each
 * input through one SVGUtils reader and counts those that parse without an IOException. done then
 * runs on the Event Dispatch Thread, reads that count back through get, reports it against the
 * number of inputs and resets the progress bar.
 */
package net.bravavia.draw.workers;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import net.bravavia.draw.MainFrame;
import net.bravavia.draw.svg.SVGUtils;
import net.bravavia.draw.util.Messages;

/**
 * Load some svg files or svg markup into vector images.
 */
public class SVGVectorWorker extends SwingWorker<Integer, Void> 
{

  private final MainFrame application;

  private final List<File> files;
  private final String markup;
  /**
   * Incremented by the Deserialiser during doInBackground, then reassigned from get in done.
   */
  private int success = 0;
  /**
   * Denominator of the status message: with three files and one failing parse the status reads "2
   * of 3 vector images loaded."
   */
  private int inputCount = 0;

  private static final Logger logger
          = Logger.getLogger(SVGVectorWorker.class.getName());

  public SVGVectorWorker(MainFrame application, List<File> files) 
  {
    this.application = application;
    this.files = files;
    this.markup = null;
    // Markup stays null here, which steers deserialise into the file loop.
    this.inputCount = files.size();
  }
  
  public SVGVectorWorker(MainFrame application, String markup) 
  {
    this.application = application;
    this.files = null;
    this.markup = markup;
    this.inputCount = 1;    // always 1 for markup.
  }

  /**
   * Parses the SVG files or markup into vector images.
   * 
   * The number of successfully created images may be different than the number
   * of images supplied, if some are corrupt, unreadable etc.
   * 
   * @return the number of successfully loaded images.
   */
  @Override
  protected Integer doInBackground() throws Exception 
  {
    logger.info("Loading vector images...");
    new Deserialiser().deserialise();
    return success;
  }

  /**
   * Executed on the Event Dispatch thread.
   */
  @Override
  public void done() 
  {
    logger.info("SVG import completed.");
    ensureEventThread();
    try 
    {
      // An exception other than IOException escaping parseSVG arrives here as an
      // ExecutionException; it is only logged, and success keeps its current value.
      this.success = this.get();
    } 
    catch (InterruptedException | ExecutionException e) 
    {
      logger.warning(e.getMessage());
    }
    // Zero successes, including an empty file list, shows the failure message instead of "0 of N".
    if(this.success > 0)
    {
      this.application.setStatus(String.valueOf(success) + " of " + 
              String.valueOf(inputCount) + " vector images loaded.");
    }
    else
    {
      this.application.setStatus(Messages.get("status.vectorImportFailed"));
    }
    int max = this.application.getProgress().getMaximum();
    this.application.getProgress().setValue(max);
    this.application.getProgress().setIndeterminate(false);
    this.application.getProgress().setVisible(false);
  }

  private void ensureEventThread() 
  {
    // done updates Swing components, so a call from any other thread fails at once.
    if (!SwingUtilities.isEventDispatchThread())
    {
      throw new RuntimeException("Not Event Dispatch Thread");
    }
  }

  /**
   * Parses the markup, or else each of the files, through {@code SVGUtils},
   * counting every one that loads without error.
   */
  final class Deserialiser 
  {

    SVGUtils svgreader;
    
    Deserialiser() 
    {
      logger.info("SVG deserialisation initialised.");
      // One reader, bound to the application, is reused for every file.
      svgreader = new SVGUtils(application);
    }

    public void deserialise() 
    {
      if(markup != null)
      {
        try
        {
          svgreader.parseSVG(new StringReader(markup));
          success++;
        }
        catch(IOException e)
        {
          logger.log(Level.WARNING, e.getMessage(), e);
        }
      }
      else
      {
        for (File file : files)
        {
          try
          {
            this.parseFile(file);
            // Reached only when parseSVG returns normally, so a failing file is logged and skipped
            // while the remaining files are still parsed.
            success++;
          }
          catch(IOException e)
          {
            logger.log(Level.WARNING, e.getMessage(), e);
          }
        }
      }
    }

    public void parseFile(File file) throws IOException 
    {
        svgreader.parseSVG(file);
    }

  }
}
