/*
 * Shows saved CSV snapshots, backup logs or a calibration log in a grid, and lets the user pick,
 * share, delete or save them. onCreate reads the intent extras to choose one of three modes, wires
 * the buttons and calls buildUI. buildUI refills the spinner from getFileList, settles
 * file_to_load and schedules loadFile, which reads the file through the static loadFile and
 * splitCSVLine and hands a padded string table to the grid. The static helpers resolve the storage
 * directories and map names to files, either under primary external storage or on a removable
 * volume chosen by a preference. The fields file_to_load, lines, log_mode and callog_mode are
 * shared state read by the click handlers, so a delete or selection rewrites file_to_load before
 * buildUI or loadFile runs again.
 */
package com.zensavia.micropurge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Review extends Activity implements AdapterView.OnItemSelectedListener, android.view.View.OnClickListener
{
  public static final String TAG="MantaReview";
  
  private String SNAPSHOT_PREFIX=null;
  
  /**
   * Cached copy of the "snapshot_file_name" preference, shared by all instances;
   * getSnapshotFileName reads the preference only while this is null.
   */
  public static String snapshot_file_name=null;
  
  /**
   * Table handed to the grid: row 0 holds the joined header pairs, later rows the cell text, each
   * row padded to num_headers columns.
   */
  String [][] data2=null;
  
  /**
   * Column count of the widest parsed line of the current file; -1 until a file with more than one
   * line has been loaded.
   */
  int num_headers=-1;
  
  CustomGrid grid2;
  
  /**
   * Entry to show: a bare snapshot name, a log name with or without .csv, or null when nothing is
   * chosen yet.
   */
  String file_to_load=null;
  
  Spinner logs;
    
  /**
   * Names from getFileList for the current mode; fillSpinner replaces it with a new list, so
   * spinner positions index whichever list was set last.
   */
  LinkedList<String> log_list=null;
  ArrayAdapter<String> log_list_adapter=null;
  
  /**
   * Counts onItemSelected calls so the first one, which is not a user choice, can be ignored.
   */
  int log_list_counter=0;
  
  Button share_current=null;
  Button share_all=null;
  
  Button delete_current=null;
  Button delete_all=null;
  
  Button close=null;
  Button save=null;

  /**
   * Only the presence of the "callog" extra matters; it switches the screen to the fixed
   * CALLOG.csv file.
   */
  public boolean callog_mode=false;
  public ArrayList<String> callog_file=null;
  
  /**
   * Set by the "logfile" extra; selects the BackupLogs directory instead of PurgeScanLogs.
   */
  public boolean log_mode=false;
  
  public String log_file=null;
  
  private Handler handler = new Handler();
  
  /**
   * Serial used in share subjects and as the fallback snapshot name; "" when the extras lack it,
   * and null only when the intent has no extras at all.
   */
  private String devsn=null;
  
  /**
   * Raw lines of the last file read; Save writes these out, so it copies whatever loadFile last
   * loaded.
   */
  List<String> lines=null;
  
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
      super.onCreate(savedInstanceState);

      Bundle extras = getIntent().getExtras();
      if (extras != null)
      {
        callog_file=extras.getStringArrayList("callog");
        if (callog_file!=null)
        {
          callog_mode=true;
        }
        log_file=extras.getString("logfile");
        if (log_file!=null)
        {
          log_mode=true;
        }
        devsn=extras.getString("devsn");
        if (devsn==null)
        {
          devsn="";
        }
        Log.i(TAG,"callog="+callog_file+" logfile="+log_file+" devsn="+devsn);
      }

      // In snapshot mode the stored file name wins over the serial; e.g. an empty preference with
      // devsn "S12" gives file_to_load "S12", which buildUI then matches against the listed bare
      // names.
      if (!log_mode)
      {
        SharedPreferences settings=getSharedPreferences("Manta", 0);
        String tmp=settings.getString("snapshot_file_name","");
        if (tmp.length()>0)
        {
          file_to_load=tmp;
        }
        // Without a file name set, the current log is the one named after the sonde's serial.
        else if (devsn!=null && devsn.length()>0)
        {
          file_to_load=devsn;
        }
      }
      else
      {
        // An empty logfile extra leaves file_to_load null, so buildUI falls back to the first
        // listed log.
        if (log_file.length()>0) 
        { 
          file_to_load=log_file;
        }
      }

      setContentView(R.layout.review);
      
      grid2 = (CustomGrid)findViewById(R.id.grid2);
      logs=(Spinner)findViewById(R.id.logs);
      // Calibration-log mode shows a single fixed file, so there is nothing to choose between.
      if (callog_mode)
      {
        logs.setVisibility(View.GONE);
      }
      
      // Placeholder adapter so the spinner has one from the start; fillSpinner swaps in a fresh
      // list and adapter.
      log_list=new LinkedList<String>();
      log_list_adapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,log_list);
      logs.setAdapter(log_list_adapter);
      
      share_current=(Button)findViewById(R.id.share_current);
      share_current.setOnClickListener(this);
      share_all=(Button)findViewById(R.id.share_all);
      share_all.setOnClickListener(this);
      
      delete_current=(Button)findViewById(R.id.delete_current);
      delete_current.setOnClickListener(this);
      delete_all=(Button)findViewById(R.id.delete_all);
      delete_all.setOnClickListener(this);

      save=(Button)findViewById(R.id.save);
      save.setOnClickListener(this);
      
      // With one fixed file, bulk sharing is removed and the delete buttons keep their space but
      // are hidden, while Save copies the loaded lines to a named log.
      if (callog_mode)
      {
        share_all.setVisibility(View.GONE);
        delete_current.setVisibility(View.INVISIBLE);
        delete_all.setVisibility(View.INVISIBLE);
        save.setVisibility(View.VISIBLE);
      }
      
      close=(Button)findViewById(R.id.close);
      close.setOnClickListener(this);
      
      buildUI();
  }
  public void buildUI()
  {
    // Detach the listener so the adapter swap and setSelection below happen with no listener
    // attached; it is reattached at the end.
    logs.setOnItemSelectedListener(null);
    fillSpinner();
    if (!callog_mode)
    {
      // An empty directory closes the screen, except in calibration-log mode where the file is
      // fixed.
      if (log_list.size()==0)
      {
        String no_msg="No snapshots saved";
        if (log_mode)
        {
          no_msg="No logs saved";
        }
        Toast.makeText(this,no_msg,Toast.LENGTH_LONG).show();
        finish();
      }
    }
    if (file_to_load!=null)
    {

      // Find the spinner row for file_to_load; a name matches bare or with .csv added, e.g. "S12"
      // matches a log entry "S12.csv", and if several rows match the last one is used.
      Iterator<String> it=log_list.iterator();
          
      int found_pos=-1;
      int i=0;

      while (it.hasNext())
      {
        String log=it.next();
        if ((log.equals(file_to_load))||(log.equals(file_to_load+".csv")))
        {
          found_pos=i;
        }
        i++;
      }
      if (found_pos>=0)
      {
        logs.setSelection(found_pos);
      }
    }
    // With nothing requested, show the first name, which getFileList has already sorted.
    if (file_to_load==null && log_list.size()>0)
    {
      file_to_load=log_list.get(0);
    }
    Log.d(TAG,"file_to_load="+file_to_load);
    // Calibration-log mode always uses CALLOG.csv whatever was listed, which also keeps
    // file_to_load non-null so the load below is scheduled.
    if (callog_mode) { file_to_load="CALLOG.csv"; }

    if (file_to_load!=null)
    {
      // postDelayed runs the read as a later main-thread message, after onCreate or the dialog
      // callback has returned.
      handler.postDelayed(new Runnable() 
      {
       public void run() 
       {               
           loadFile(); 
       }
      }, 10L);
    }
    logs.setOnItemSelectedListener(this);
  }

  /**
   * Resolves file_to_load for the mode, reads it and rebuilds the grid table; a file that cannot
   * be read or has at most one line leaves the grid as it was.
   */
  public void loadFile()
  {
    File dest=null;

    if (!callog_mode)
    {
      if (log_mode)
      {
        dest=Review.getExistingLog(this,file_to_load);
      }
      else
      {
        dest=Review.getExistingSnapshot(this,file_to_load);
      }
      Log.d(TAG,"loading file: "+dest.getAbsoluteFile());
      if (!dest.canRead()) 
      { 
        Log.d(TAG,"cannot read dest");
        return; 
      }
      lines=Review.loadFile(dest);
    }
    else
    {
      // Calibration mode ignores file_to_load and reads CALLOG.csv from BackupLogs.
      File logdir=getLogsDir(this);
      File logfile=new File(logdir,"CALLOG.csv");
      Log.d(TAG,"calllog mode loading "+logfile.getAbsolutePath());
      lines=Review.loadFile(logfile);
    }

    // A header alone, or a failed read that came back empty, gives nothing to show.
    if (lines.size()<=1) { return; }
    
    // First pass finds the widest line, since String.split drops trailing empty fields and rows
    // can differ in length; e.g. lines of 5, 7 and 6 fields give num_headers 7.
    Iterator<String> garbage_it=lines.iterator();
    
    int max_line_size=0;
    while (garbage_it.hasNext())
    {
      String garbage_line=garbage_it.next();
      String [] garbage=Review.splitCSVLine(garbage_line);
      max_line_size=garbage.length>max_line_size ? garbage.length : max_line_size;
    }
    num_headers=max_line_size;
        
    Log.d(TAG,"num_headers="+num_headers+" total size="+num_headers*lines.size());
    data2=new String [lines.size()] [num_headers];
    int pos2=0;
    Iterator<String> it=lines.iterator();
    while (it.hasNext())
    {
      String cur_line=it.next();
      Log.d(TAG,"Splitting line: "+cur_line);
      String [] tmp=splitCSVLine(cur_line);
      // Row 0 is the header: MainIntf.splitHeadersNicely fills two parts per column, and they are
      // joined with a space for the grid.
      if (pos2==0)
      {
        String [] left=new String [tmp.length];
        String [] right=new String [tmp.length];
        MainIntf.splitHeadersNicely(left,right,tmp);
        for (int i=0;i<tmp.length;i++)
        {
          data2[pos2][i]=left[i]+" "+right[i];
        }
      }
      else
      {
        for (int i=0;i<tmp.length;i++)
        {
          String val=tmp[i];
          try
          {
            // Numeric cells are cut, not rounded, to two decimals: 3.14159 becomes 314.159, then
            // int 314, then 3.14; -2.567 gives -2.56 because the cast truncates toward zero, and
            // "7" comes out as "7.0".
            float valf=Float.parseFloat(val);
            val=String.valueOf( (float) ((int) (valf*100) / 100.0) );
          }
          catch (NumberFormatException e)
          {
            // not a float, fine
          }
          // Empty data cells become a single space, unlike the padding cells below, which stay
          // empty.
          if (val.length()==0) { val=" "; }
          data2[pos2][i]=val;
        }
      }
      // Pad short rows so every cell of data2 is non-null before the grid gets it.
      for (int i=tmp.length;i<num_headers;i++)
      {
        data2[pos2][i]="";
      }
      pos2++;
    }
    grid2.setTextHeightSP(20);
    // The second argument is true for snapshots and the calibration log, false for backup logs.
    grid2.setData(data2,!log_mode);
  }
  public void fillSpinner()
  {
    // getFileList returns a new list, so the adapter is rebuilt on it rather than reusing the one
    // made in onCreate.
    log_list=Review.getFileList(this,log_mode);
    log_list_adapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,log_list);
    logs.setAdapter(log_list_adapter);
  }
    
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
  {
    log_list_counter++;
    Log.d(TAG,"onItemSelected called!!! pos="+position+" id="+id+" counter="+log_list_counter);
    // the very first call of onItemSelected corresponds to initialization
    // we call it manually elsewhere
    if (log_list_counter<2) { return; }
    // position indexes log_list, which is the list the current adapter was built on in
    // fillSpinner.
    file_to_load=log_list.get(position);
    Log.d(TAG,"new file_to_load="+file_to_load);
    loadFile();
  }
  public void onNothingSelected(AdapterView<?> parent) 
  {
    Log.d(TAG,"onNothingSelected called!!!");
  }
  /**
   * Zips the given files into a timestamped archive under SentLogs and returns it, or null on any
   * exception. A partly written archive is left on disk in that case, with its streams closed.
   */
  private File zipAll(List<File> victims)
  {
    String ts_string = DateFormat.format("yyyy-MM-dd-HH-mm-ss", 
                                         new Date()).toString();
    // Names are unique only to the second; an archive made within the same second replaces the
    // earlier one, since FileOutputStream truncates.
    File outputZip=new File(getZipsDir(this),"multiple-micropurge-logs-"+ts_string + ".zip");
    Log.d(TAG,"Zipping to "+outputZip.getAbsolutePath());
    LinkedList<String> done_files=new LinkedList<String>();
    BufferedInputStream origin = null;
    ZipOutputStream dest_zip = null;

    try 
    {
      FileOutputStream dest = new FileOutputStream(outputZip.getAbsolutePath());
      dest_zip = new ZipOutputStream(new BufferedOutputStream(dest));
      int count;
      for (File victim : victims)
      {
        String file_now=victim.getName();
        Log.d(TAG,"zipping, file in list: "+file_now+", full path: "+victim.getCanonicalPath());
        // Entries are keyed by bare file name, so a later file whose name was already zipped is
        // skipped; in calibration mode share_all passes CALLOG.csv once per listed name, and this
        // keeps a single entry.
        boolean is_new_file=true;
        Iterator<String> it=done_files.iterator();
        while (it.hasNext())
        {
          String done_name=it.next();
          if (done_name.equals(file_now)) { is_new_file=false; }
        }
        if (is_new_file)
        {
          byte data[]=new byte[2048];
          FileInputStream fi=new FileInputStream(victim);
          origin=new BufferedInputStream(fi,2048);
          ZipEntry zip_entry=new ZipEntry(file_now);
          // The entry keeps the source file's modification time rather than the time of zipping.
          zip_entry.setTime(victim.lastModified());
          dest_zip.putNextEntry(zip_entry);
          while((count=origin.read(data, 0, 2048)) != -1)
          {
            dest_zip.write(data,0,count);
          }
          dest_zip.closeEntry();
          done_files.add(file_now);
          origin.close();
        }
      }
      dest_zip .close();
      // Passing false as the second argument makes the archive readable by every user, not just
      // the owner.
      outputZip.setReadable(true,false);
      return outputZip;
    } 
    catch (Exception e) 
    {
      Log.e(TAG,e.getMessage());
      try
      {
        if (origin!=null) { origin.close(); }
        if (dest_zip!=null) { dest_zip.close(); }
      }
      catch (IOException iox)
      {
        // the archive is given up anyway
      }
      return null;
    }
  }
  @Override
  public void onClick(View v) 
  {
    // Shares the file on screen as one attachment; the subject names the mode and the serial
    // through the string resources.
    if ((v==share_current) && (file_to_load!=null))
    {
      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      String subject=getResources().getString(R.string.review_snapshot_for_manta,devsn);
      if (callog_mode)
      {
        subject=getResources().getString(R.string.review_callog_for_manta,devsn);
      }
      else if (log_mode)
      {
        subject=getResources().getString(R.string.review_log_for_manta,devsn);
      }
      sendIntent.setType("text/plain");
      sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
      sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, "See attached CSV file.");

      File src = null;

      // Logs keep or gain .csv in BackupLogs, while snapshots get .csv added to the bare listed
      // name in PurgeScanLogs.
      if (log_mode) 
      {
        src=getLogFileForSaving(this,file_to_load);
      }
      else if (callog_mode)
      {
        src=getLogFileForSaving(this,"CALLOG.csv");
      }
      else
      {
        src=getSnapshotFileNameForSending(this,file_to_load);
      }

      if (Build.VERSION.SDK_INT < 24)
      {
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(src));
      } 
      else 
      {
        Uri tmpuri=FileProvider.getUriForFile(getApplicationContext(), 
                                              getPackageName() + ".provider", 
                                              src);
        sendIntent.putExtra(Intent.EXTRA_STREAM, tmpuri);
        String[] clipTypes = new String[]{"text/plain"};
        sendIntent.setClipData(
            new ClipData(new ClipDescription(subject, clipTypes),
                new ClipData.Item(tmpuri)));
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      }

      startActivityForResult(Intent.createChooser(sendIntent, "Email:"), MainIntf.SEND_CHOOSER_ACTIVITY_ID);
    }
    // Zips every listed file of the mode into SentLogs and shares the archive; if zipAll returns
    // null, a toast is shown and nothing is sent.
    if (v==share_all)
    {
      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      String subject=getResources().getString(R.string.review_snapshot_for_manta_plural,devsn);
      if (callog_mode)
      {
        subject=getResources().getString(R.string.review_callog_for_manta,devsn);
      }
      else if (log_mode)
      {
        subject=getResources().getString(R.string.review_log_for_manta_plural,devsn);
      }
      
      sendIntent.setType("text/plain");
      sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
      sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, "See attached archive.");
      
      ArrayList<File> files_to_zip=new ArrayList<File>();
      
      List<String> file_list=getFileList(this,log_mode);

      for (String s : file_list)
      {
        File tmp=null;
        if (log_mode)
        {
          tmp=getLogFileForSaving(this,s);
        }
        else if (callog_mode)
        {
          tmp=getLogFileForSaving(this,"CALLOG.csv");
        }
        else
        {
          tmp=getSnapshotFileNameForSending(this,s);
        }
        files_to_zip.add(tmp);
      }
      
      File src = zipAll(files_to_zip);
      if (src==null)
      {
        Toast.makeText(this,"Failed to zip!",Toast.LENGTH_LONG).show();
        return;
      }
      if (Build.VERSION.SDK_INT < 24)
      {
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(src));
      } 
      else 
      {
        Uri tmpuri=FileProvider.getUriForFile(getApplicationContext(), 
                                              getPackageName() + ".provider", src);
        sendIntent.putExtra(Intent.EXTRA_STREAM, tmpuri);
        String[] clipTypes = new String[]{"text/plain"};
        sendIntent.setClipData(
            new ClipData(new ClipDescription(subject, clipTypes),
                new ClipData.Item(tmpuri)));
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      }
      
      startActivityForResult(Intent.createChooser(sendIntent, "Email:"), MainIntf.SEND_CHOOSER_ACTIVITY_ID);
    }
    else if (v==delete_current)
    {
      String confirm_msg="Delete "+file_to_load+ " PurgeScan log file?";
      if (log_mode)
      {
        confirm_msg="Delete "+file_to_load+ " backup log file?";
      }
      AlertDialog.Builder b = 
        new AlertDialog.Builder(this)
        .setTitle("Confirm")
        .setMessage(confirm_msg)
        .setPositiveButton("Delete", new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialogInterface, int i) 
          {
            // Runs only on confirmation; afterwards file_to_load is cleared and buildUI relists,
            // falling back to the first remaining file or closing the screen if none remain.
            File src=null;
            if (log_mode)
            {
              src=getLogFileForSaving(Review.this,file_to_load);
            }
            else if (callog_mode)
            {
              src=getLogFileForSaving(Review.this,"CALLOG.csv");
            }
            else
            {
              src=getSnapshotFileNameForSending(Review.this,file_to_load);
            }
            Log.d(TAG,"deleting "+src.getAbsolutePath());
            src.delete();
            file_to_load=null;
            buildUI();
          }})
        .setNegativeButton("Cancel", null);
        b.show();
    }
    else if (v==delete_all)
    {
      String confirm_msg="Delete ALL PurgeScan log files?";
      if (log_mode)
      {
        confirm_msg="Delete ALL backup log files?";
      }
      AlertDialog.Builder b = 
        new AlertDialog.Builder(this)
        .setTitle("Confirm")
        .setMessage(confirm_msg)
        .setPositiveButton("Delete ALL", new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialogInterface, int i) 
          {
            // Ensures PurgeScanLogs exists; the returned directory is not kept.
            Review.getSnapshotDir(Review.this);
            List<String> file_list=getFileList(Review.this,log_mode);
            // Deletes each listed file of the current mode, so buildUI normally finds none left
            // and closes the screen.
            for (String s : file_list)
            {
              File src=null;
              if (log_mode)
              {
                src=getLogFileForSaving(Review.this,s);
              }
              else
              {
                src=getSnapshotFileNameForSending(Review.this,s);
              }
              Log.d(TAG,"deleting "+src.getAbsolutePath());
              src.delete();
            }
            file_to_load=null;
            buildUI();
          }})
        .setNegativeButton("Cancel", null);
        b.show();
    }
    else if (v==close)
    {
      finish();
    }
    else if (v==save)
    {
      // Asks for a name and writes the loaded lines to BackupLogs; the name is upper-cased before
      // the extension check, so "run2" gives RUN2.csv and "run2.csv" gives RUN2.CSV, and an
      // existing file of that name is overwritten.
      EditText e = new EditText(this);
      AlertDialog.Builder b = new AlertDialog.Builder(this)
        .setTitle("Enter file name")
        .setPositiveButton("Save", new DialogInterface.OnClickListener()
        {
          public void onClick( DialogInterface dialogInterface, int i )
          {
            try
            {
              String new_name=e.getText().toString();
              File file=getLogFileForSaving(Review.this,new_name.toUpperCase());
              BufferedWriter writer = new BufferedWriter(new FileWriter(file));
              try
              {
                Iterator<String> it=lines.iterator();
                while (it.hasNext())
                {
                  String l=it.next();
                  writer.write(l);
                  writer.newLine();
                }
              }
              finally
              {
                writer.close();
              }
            }
            catch(IOException iox)
            {
              Toast.makeText(Review.this,"Failed to save!",Toast.LENGTH_LONG).show();
            }
          }})
        .setNegativeButton("Cancel", null)
        .setView(e);
        b.show();
    }
  }
  static public boolean useExternalStorage(Context c)
  {
    // The "use_external_storage" flag is false when it has never been set.
    SharedPreferences s=c.getSharedPreferences("Manta",Context.MODE_PRIVATE);
    boolean res=s.getBoolean("use_external_storage",false);
    return res;
  }
  static private File getExternalSDDirectory(Context c)
  {
    c.getExternalFilesDir(null);
    File others[] = c.getExternalFilesDirs(null);
    /* pick the first removable volume that is a writable directory; an unavailable one is null */
    for (File f:others)
    {
      if (f!=null && Environment.isExternalStorageRemovable(f))
      {
        File g=new File(f.getPath());
        boolean is_dir=g.isDirectory();
        boolean can_write=g.canWrite();
        if (is_dir && can_write)
        {
          Log.d(TAG,"Found writable removable external storage at: "+g.getPath().toString());
          return g;
        }
      }
    }
    // null makes getBaseDir keep its default on primary external storage.
    return null;
  }
  /**
   * Base for the three subfolders: a folder named by the review_base_dir string under primary
   * external storage, or the removable-volume app directory when the preference asks for it and
   * one is found; mkdir creates only the last level.
   */
  static public File getBaseDir(Context c)
  {
    // Build the base path depending on storage location
    File res=new File(Environment.getExternalStorageDirectory(),c.getResources().getString(R.string.review_base_dir));
    boolean use_ext=Review.useExternalStorage(c);
    if (use_ext)
    {
      File maybe_external_sd=getExternalSDDirectory(c);
      if (maybe_external_sd!=null)
      {
        res=maybe_external_sd;
      }
    }
    if (!res.exists())
    {
      res.mkdir();
    }
    Log.d(TAG,"Picked storage directory is: "+res.getPath().toString());
    return res;
  }
  /**
   * Snapshot subfolder of getBaseDir, created if absent.
   */
  static public File getSnapshotDir(Context c)
  {
    File res=new File(getBaseDir(c),"PurgeScanLogs");
    if (!res.exists())
    {
      res.mkdir();
    }
    return res;
  }
  /**
   * Backup and calibration log subfolder of getBaseDir, created if absent.
   */
  static public File getLogsDir(Context c)
  {
    File res=new File(getBaseDir(c),"BackupLogs");
    if (!res.exists())
    {
      res.mkdir();
    }
    return res;
  }
  /**
   * Subfolder for archives built by zipAll, created if absent.
   */
  static public File getZipsDir(Context c)
  {
    File res=new File(getBaseDir(c),"SentLogs");
    if (!res.exists())
    {
      res.mkdir();
    }
    return res;
  }
  /**
   * Maps a log name to a file in BackupLogs, adding .csv unless the last extension already is csv
   * in any case: "a" gives a.csv, "a.CSV" stays as it is, and "a.txt" gives a.txt.csv.
   */
  static public File getLogFileForSaving(Context c, String log_name)
  {
    int dotpos=log_name.lastIndexOf(".");
    Log.d(TAG,"getLogFileForSaving: "+log_name+" dotpos="+dotpos);
    if (dotpos>=0)
    {
      String extension=log_name.substring(dotpos+1);
      if (!extension.toLowerCase().equals("csv"))
      {
        log_name+=".csv";
      }
    }
    else
    {
      log_name+=".csv";
    }
    Log.d(TAG,"getLogFileForSaving: log_name after: "+log_name);
    File logfile=new File(getLogsDir(c),log_name);
    return logfile;
  }
  /**
   * Snapshot file to write: the stored snapshot name when it is non-empty, else base, each with
   * .csv added; e.g. an empty preference and base "S12" give PurgeScanLogs/S12.csv.
   */
  static public File getSnapshotFileName(Context c,String base, boolean create_dir)
  {
    File dir=getSnapshotDir(c);
    if (create_dir)
    {
      if (!dir.exists())
      {
        dir.mkdir(); 
      }
    }
    if (Review.snapshot_file_name==null)
    {
      SharedPreferences s=c.getSharedPreferences("Manta",Context.MODE_PRIVATE);
      Review.snapshot_file_name=s.getString("snapshot_file_name","");
    }
    if (Review.snapshot_file_name.length()==0)
    {
      return new File(dir,base+".csv");
    }
    return new File(dir,Review.snapshot_file_name+".csv");
  }
  /**
   * Unlike getSnapshotFileName, always uses base and ignores the stored name; base is a bare name
   * as listed by getFileList.
   */
  static public File getSnapshotFileNameForSending(Context c,String base)
  {
    File dir=getSnapshotDir(c);
    return new File(dir,base+".csv");
  }
  /**
   * The suffix check ignores case: ("a.CSV", ".csv") stays a.CSV, while ("a", ".csv") gives a.csv.
   */
  static public String addExtIfMissing(String victim, String ext)
  {
    if (!victim.toUpperCase().endsWith(ext.toUpperCase()))
    {
      return victim+ext;
    }
    return victim;
  }
  static public File getExistingSnapshot(Context c,String fname)
  {
    return new File(Review.getSnapshotDir(c),Review.addExtIfMissing(fname,".csv"));
  }
  static public File getExistingLog(Context c,String fname)
  {
    return new File(Review.getLogsDir(c),Review.addExtIfMissing(fname,".csv"));
  }
  /**
   * Reads every line; any exception, including a missing file, returns an empty list and discards
   * the lines already read.
   */
  static public LinkedList<String> loadFile(File file)
  {
    LinkedList<String> res=new LinkedList<String>();

    BufferedReader r;
    try 
    {
      r = new BufferedReader(new FileReader(file));
      String line;
      while ((line = r.readLine()) != null) 
      {
        Log.d(TAG,"loadFile read line: "+line);
        res.add(line);
      }
      r.close();
    } 
    catch (Exception e) 
    {
      res.clear();
    }
    return res;
  }
  /**
   * Returns the first line only, or null for an empty file or any read error.
   */
  static public String loadFirstLine(File file)
  {
    String res;
    try 
    {
      BufferedReader r = new BufferedReader(new FileReader(file));
      res = r.readLine();
      r.close();
    } 
    catch (Exception e) 
    {
      res=null;
    }
    return res;
  }
  /**
   * Splits on every comma, so quoted commas are not kept together; each field is trimmed and loses
   * one leading and one trailing double quote. E.g. ` "a" , b,` gives [a, b], since split also
   * drops the trailing empty field.
   */
  static public String[] splitCSVLine(String line)
  {
    String [] res=line.split(",");
    for (int i=0;i<res.length;i++)
    {
      String val=res[i].trim();
      if (val.length()>0)
      {
        if (val.charAt(0)=='\"') { val=val.substring(1); }
      }
      if (val.length()>0)
      {
        if (val.charAt(val.length()-1)=='\"') { val=val.substring(0,val.length()-1); }
      }
      res[i]=val;
    }
    return res;
  }
  /**
   * In log mode, names ending in .csv in any case are kept whole, except cal.csv; in snapshot mode
   * only .csv names are kept, with the extension cut, e.g. "run1.CSV" gives "run1", while
   * "notes.txt" and "README" are dropped.
   */
  static public LinkedList<String> getFileList(Context c, boolean is_log_mode)
  {
    LinkedList<String> res=new LinkedList<String>();
    File ext=null;
    if (!is_log_mode)
    {
      ext=getSnapshotDir(c);
    }
    else
    {
      ext=getLogsDir(c);
    }
    if (ext.exists())
    {
      try
      {
        Log.d(TAG,"Getting file list for "+ext.getCanonicalPath());
      }
      catch (Exception e)
      {
        Log.e(TAG,e.getMessage());
      }
      for (File f:ext.listFiles())
      {
        try
        {
          Log.d(TAG,"Examining file "+f.getCanonicalPath()+" short name "+f.getName());
        }
        catch (Exception e)
        {
          Log.e(TAG,e.getMessage());
        }
        String tmp=f.getName();
        if (is_log_mode)
        {
          if (!tmp.toLowerCase().equals("cal.csv"))
          {
            if (tmp.toLowerCase().endsWith(".csv"))
            {
              res.add(tmp);
            }
          }
        }
        else
        {
          int dotpos=tmp.lastIndexOf(".");
          boolean is_csv=false;
          if (dotpos>=0)
          {
            String extension=tmp.substring(dotpos+1);
            if (extension.toLowerCase().equals("csv"))
            { 
              is_csv=true;
            }
            tmp=tmp.substring(0,dotpos);
          }
          if (is_csv) { res.add(tmp); }
        }
      }
    }
    // A null comparator sorts by natural String order, which is case-sensitive, so uppercase names
    // come before lowercase ones.
    Collections.sort(res,null);
    return res;
  }
};
