/*
 * Moves logging off the calling threads. Each static add method wraps a message in a LogQueueEntry
 * and queues it for a single daemon thread per LogFile. That thread calls the log4j logger and,
 * when the LogFile is enabled, appends timestamped text to a file in java.io.tmpdir. General
 * messages go to the SHL queue, while logMessage feeds the PROTOCOL queue and writes to file only.
 * With both constants declared disabled, no file is written and logMessage returns at once.
 */
package daemon.android;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public final class LogQueue {
	private enum LogFile{
		SHL("shl.log",false),
		PROTOCOL("protocol.log",false);

		private final String mFilename;
		private final boolean mEnabled;
		/**
		 * The queue for this constant, created on first getInstance, with a double null test so
		 * only one is built.
		 */
		private LogQueue mInstance;
		
		private LogFile(String filename,boolean enabled) {
			mFilename = filename;
			mEnabled=enabled;
			mInstance=null;
		}

		public LogQueue getInstance() {
			if (mInstance==null)
				synchronized (this) {
					if(mInstance == null)
						mInstance = new LogQueue(this);
				}
			return mInstance;
		}
	}
	
	/**
	 * The time and thread are captured when the entry is created on the caller's thread, so file
	 * lines show who queued the message and when, not when it was written.
	 */
	private abstract static class LogQueueEntry{
		private final Date mTimestamp = new Date();
		private final Thread mThread = Thread.currentThread();
		
		abstract void writeToLog();
		abstract Level logLevel();
		abstract Logger getLogger();
		abstract String message();
		/**
		 * Gives text such as "14-03-07:125 [ERROR]: msg", then a line "//By: main". Levels other
		 * than INFO, ERROR and WARN get no tag.
		 */
		String timeStampedMessage(){
			final StringBuilder sb = new StringBuilder(DATE_FORMAT.format(mTimestamp));
			final Level l = logLevel();
			if (Level.INFO == l)
				sb.append("  [INFO]: ");
			else if (Level.ERROR == l)
				sb.append(" [ERROR]: ");
			else if (Level.WARN == l)
				sb.append("  [WARN]: ");
			sb.append(message())
				.append(EOLS).append("//By: ").append(mThread.getName());
			return sb.toString();
		}
		
	};
	
	/**
	 * Formats hours-minutes-seconds:milliseconds; the date part is not included.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH-mm-ss:SSS");
	private static final Logger _log = Logger.getLogger(LogQueue.class);
	private static String EOLS = System.lineSeparator();
	/**
	 * Two line separators, so entries in the file are divided by a blank line.
	 */
	private static byte[] EOLB = (EOLS + EOLS).getBytes();
	private final BlockingQueue<LogQueueEntry> mQueue;

	private final File mOutFile;
	private LogQueue(LogFile logFile){
		// A null mOutFile turns file output off for this queue.
		mOutFile = logFile.mEnabled? new File(System.getProperty("java.io.tmpdir"),logFile.mFilename):null;
		mQueue = new LinkedBlockingQueue<>();
		final Thread t = new Thread(LogQueue.class.getSimpleName()){
			@Override
			public void run() {
				FileOutputStream fout = null;
				LogQueueEntry entry;
				try {
					while(true){
						// The head is peeked first. When the queue is empty, the file is flushed
						// and closed before take blocks, so the file is complete whenever the
						// queue goes idle; the next entry reopens it in append mode.
						entry = mQueue.peek();
						if(entry == null){
							fout = closeOutputFilestream(fout);
							entry = mQueue.take(); // This will block the thread until entry arrives 
						}else{
							// Only this thread removes from the queue, so remove drops the same
							// entry that peek returned.
							mQueue.remove();
						}
						if(entry!=null){
							entry.writeToLog();
							fout = writeToOutputFilestream(fout, entry);
						}
					}
				} catch (InterruptedException ie) {
					_log.error(LogQueue.class.getSimpleName() + " has been interrupted", ie);
					closeOutputFilestream(fout);
				}
			}
			// Returns the open stream for reuse, or null when file output is off or a write fails,
			// so the next entry tries to open the file again.
			private FileOutputStream writeToOutputFilestream(FileOutputStream fout, LogQueueEntry entry) {
				if(mOutFile == null)
					return null;
				try {
					if(fout==null)
						fout = new FileOutputStream(mOutFile,true); // Open in append mode
					fout.write(entry.timeStampedMessage().getBytes());
					fout.write(EOLB);
				} catch (Exception fnfe) {
					_log.error("Cannot open file "+ mOutFile.getAbsolutePath(), fnfe);
					return null;
				}
				return fout;
			}
			// Always returns null, letting the caller reset its stream variable in the same
			// assignment.
			private FileOutputStream closeOutputFilestream(FileOutputStream fout) {
				if(fout!=null)
					try{
						fout.flush();
						fout.close();
					}catch(Throwable t){
						_log.error("Failed to close file "+ mOutFile.getAbsolutePath(), t);
					}
				return null;
			};
		};
		// A daemon thread does not keep the JVM alive, so entries still queued at exit may never
		// be written.
		t.setDaemon(true);
		t.start();
	}
	
	/**
	 * The Supplier is evaluated on the worker thread: once for the logger, and again for the file
	 * text when file output is on.
	 */
	public static void addError(final Logger logger,final Supplier<String> msg){
		addToQ(new LogQueueEntry(){
			@Override
			public void writeToLog(){logger.error(msg.get());}
			@Override
			Level logLevel() {return Level.ERROR;}
			@Override
			Logger getLogger() {return logger;}
			@Override
			String message() {return msg.get();}
		});
	}
	
	public static void addError(final Logger logger,final String msg){
		addToQ(new LogQueueEntry(){
			@Override
			public void writeToLog(){logger.error(msg);}
			@Override
			Level logLevel() {return Level.ERROR;}
			@Override
			Logger getLogger() {return logger;}
			@Override
			String message() {return msg;}
		});
	}
	
	/**
	 * The logger receives the full throwable, while the file text only appends t.getMessage().
	 */
	public static void addError(final Logger logger,final Supplier<String> msg,final Throwable t){
		addToQ(new LogQueueEntry(){
			@Override
			public void writeToLog() {logger.error(msg.get(),t);}
			@Override
			Level logLevel() {return Level.ERROR;}
			@Override
			Logger getLogger() {return logger;}
			@Override
			String message() {return msg.get()+" Exception: "+t.getMessage();}
		});
	}
	
	public static void addError(final Logger logger,final String msg,final Throwable t){
		addToQ(new LogQueueEntry(){
			@Override
			public void writeToLog() {logger.error(msg,t);}
			@Override
			Level logLevel() {return Level.ERROR;}
			@Override
			Logger getLogger() {return logger;}
			@Override
			String message() {return msg+" Exception: "+t.getMessage();}
		});
	}
	
	public static void addWarn(final Logger logger,final Supplier<String> msg){
	addToQ(new LogQueueEntry(){
			@Override
			public void writeToLog() {logger.warn(msg.get());}
			@Override
			Level logLevel() {return Level.WARN;}
			@Override
			Logger getLogger() {return logger;}
			@Override
			String message() {return msg.get();}
		});
	}
	
	public static void addWarn(final Logger logger,final String msg){
	addToQ(new LogQueueEntry(){
			@Override
			public void writeToLog() {logger.warn(msg);}
			@Override
			Level logLevel() {return Level.WARN;}
			@Override
			Logger getLogger() {return logger;}
			@Override
			String message() {return msg;}
		});
	}

	public static void addInfo(final Logger logger,final Supplier<String> msg){
	addToQ(new LogQueueEntry(){
			@Override
			public void writeToLog() {logger.info(msg.get());}
			@Override
			Level logLevel() {return Level.INFO;}
			@Override
			Logger getLogger() {return logger;}
			@Override
			String message() {return msg.get();}
		});
	}
	
	public static void addInfo(final Logger logger,final String msg){
		addToQ(new LogQueueEntry(){
			@Override
			public void writeToLog() {logger.info(msg);}
			@Override
			Level logLevel() {return Level.INFO;}
			@Override
			Logger getLogger() {return logger;}
			@Override
			String message() {return msg;}
		});
	}

	/**
	 * Writes only to the file, and the line holds only the message's hash code and the bound, e.g.
	 * "12345 in". Overriding timeStampedMessage drops the time and thread from the line.
	 */
	public static void  logMessage(final String bound,final Supplier<String> msg){
		if(!LogFile.PROTOCOL.mEnabled)
			return;
		final LogQueue instance = LogFile.PROTOCOL.getInstance();
		final LogQueueEntry entry = new LogQueueEntry(){
			@Override
			void writeToLog() {}
			@Override
			String message() {return new StringBuilder().append(msg.get().hashCode()).append(' ').append(bound).toString();}
			@Override
			Level logLevel() {return Level.INFO;}
			@Override
			Logger getLogger() {return null;}
			@Override
			String timeStampedMessage() {return message();}
		};
		instance.mQueue.add(entry);
	}

	/**
	 * Every add* method funnels here, so all of them share the SHL queue and its single worker
	 * thread.
	 */
	private synchronized static void addToQ(LogQueueEntry logQueueEntry){
		LogFile.SHL.getInstance().mQueue.add(logQueueEntry);
	}
	

}
