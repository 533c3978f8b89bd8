/*
 * Tests a RunDogFenvato panel shown in a visible JFrame by clicking its search button and menu
 * items on the Swing event thread and answering each JOptionPane it opens, found by dialog title.
 * A loopback HttpServer serves the volatile page string, records the last request URI and counts
 * requests, so a test can change the page during a search and wait on the count. Each test starts
 * with no settings file and a fresh panel. Afterwards any search is stopped, every window is
 * disposed, the server is stopped and the settings file is deleted.
 */
package fenvato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Drives the real panel in a real JFrame (under Xvfb) through its button and menus, and answers
 * each dialog it opens. Pages and the update CGI are served by a local HttpServer.
 */
class RunDogFenvatoTest
{
	/**
	 * The button text shows whether a search is running, so tests compare against these two
	 * labels.
	 */
	static final String STOPPED="停止中(クリックで検索開始)";
	static final String SEARCHING="検索中(クリックで検索停止)";
	/**
	 * The panel constructor reads this file from the working directory, and save-and-exit writes
	 * it.
	 */
	final File settings=new File("fenvato.RunDogFenvato.txt");
	RunDogFenvato panel;
	HttpServer server;
	/**
	 * Volatile because the server's handler thread reads it while the test thread replaces it
	 * mid-search.
	 */
	volatile String page="";
	volatile String requested;
	/**
	 * Counts requests, so a test can wait for a given number of search passes.
	 */
	final AtomicInteger hits=new AtomicInteger();

	@BeforeEach
	void open() throws Exception
	{
		settings.delete();
		panel=newPanel();
	}

	@AfterEach
	void close() throws Exception
	{
		// Stopping first keeps search threads from running or opening dialogs into the next test.
		if(button(panel).getText().equals(SEARCHING)) click(button(panel));
		for(Window w : Window.getWindows()) SwingUtilities.invokeAndWait(w::dispose);
		if(server!=null) server.stop(0);
		settings.delete();
	}

	@Test
	void startFillsTheRowsFromTheSettingsFile() throws Exception
	{
		assertEquals("http://", field(panel,1,1).getText());
		List<String> lines=new ArrayList<>();
		// The padding checks that the panel trims each line.
		for(int i=0; i<15; i++) lines.add(" line"+i+" ");
		Files.write(settings.toPath(), lines);
		RunDogFenvato read=newPanel();
		for(int i=0; i<15; i++) assertEquals("line"+i, field(read,1+i/3,i%3).getText());
	}

	@Test
	void searchReportsTheTextUpToTheNextTagAndYesStopsTheSearch() throws Exception
	{
		// The result runs from the word to the next tag, so "<br>" ends it at "price 120 yen".
		page="<p>cost: price 120 yen<br>tax</p>";
		row(1,"price",serve());
		click(button(panel));
		assertEquals(SEARCHING, button(panel).getText());
		assertFalse(field(panel,2,0).isEditable());
		JOptionPane match=pane("マッチしました!");
		assertTrue(message(match).contains("【結果】price 120 yen\n"), message(match));
		// Option 0 stops the search and unchecks the row.
		press(match,0);
		waitFor(()->button(panel).getText().equals(STOPPED));
		assertTrue(field(panel,1,0).isEditable() && checkbox(panel,1).isEnabled());
		assertFalse(checkbox(panel,1).isSelected());
	}

	@Test
	void searchErrorsNoRowBadUrlAndUnreadablePage() throws Exception
	{
		// Row 2 is checked but has an empty word, so there is nothing to search.
		row(2,"",serve());
		click(button(panel));
		press(pane("対象データがありません"),0);

		row(1,"price","nourl");
		click(button(panel));
		JOptionPane bad=pane("検索できません");
		assertTrue(message(bad).contains("1件目の nourl は、URLとして正しくありません"));
		press(bad,0);
		// A bad URL also unchecks its row before the search ends.
		waitFor(()->!checkbox(panel,1).isSelected());
		assertEquals(STOPPED, button(panel).getText());

		int closed;
		// Binding port 0 and closing it gives a port with no listener, so the fetch fails to
		// connect.
		try(ServerSocket s=new ServerSocket(0,1,InetAddress.getLoopbackAddress())) { closed=s.getLocalPort(); }
		row(1,"price","http://127.0.0.1:"+closed+"/");
		click(button(panel));
		JOptionPane unread=pane("通信エラー");
		assertTrue(message(unread).contains("受信エラー"));
		press(unread,0);
	}

	@Test
	void stopEndsTheThreadsAndUnlocksRowsAndMenus() throws Exception
	{
		page="nothing";
		row(1,"price",serve());
		click(button(panel));
		assertFalse(menu(panel,0).isEnabled() || menu(panel,1).isEnabled() || checkbox(panel,1).isEnabled());
		// Waiting for the first fetch means the stop happens while a search thread is active.
		waitFor(()->hits.get()==1);
		click(button(panel));
		assertEquals(STOPPED, button(panel).getText());
		assertTrue(menu(panel,0).isEnabled() && menu(panel,1).isEnabled() && checkbox(panel,1).isEnabled()
				&& field(panel,1,2).isEditable());
		// Polls until no MyThread is left alive.
		waitFor(()->Thread.getAllStackTraces().keySet().stream().noneMatch(t->t instanceof RunDogFenvato.MyThread));
	}

	@Test
	void intervalOfTenSecondsCancelNotifiesAgainAndNoMutesTheSameResult() throws Exception
	{
		// The chosen interval item gets "●" and the others get "○".
		click(panel.int0Item);
		assertEquals("● 検索間隔:約10秒", panel.int0Item.getText());
		assertEquals("○ 検索間隔:約30秒", panel.int1Item.getText());
		assertEquals("○ 検索間隔:約1分", panel.int2Item.getText());

		page="price 120 yen";
		row(1,"price",serve());
		// The second row reads a file with no match, so the file is opened on every pass.
		// toRealPath makes its path compare equal to the targets under /proc.
		Path other=Files.writeString(Files.createTempFile("page",".html"),"nothing").toRealPath();
		row(2,"price",other.toUri().toString());
		click(button(panel));
		// Option 2 dismisses the dialog, and the same match is reported again after about ten
		// seconds.
		press(pane("マッチしました!"),2);
		long answered=System.nanoTime();
		JOptionPane again=pane("マッチしました!");
		long seconds=(System.nanoTime()-answered)/1_000_000_000L;
		assertTrue(seconds>=9 && seconds<20, "interval "+seconds+" s");
		// Option 1 mutes this result. Three requests then pass with no new dialog.
		press(again,1);
		waitFor(()->hits.get()==3);
		Thread.sleep(500);
		assertEquals(0, dialogs("マッチしました!").size());
		assertEquals(0, openFiles(other), "a page read on an earlier pass is still open");
		// A different result text is reported even after the earlier one was muted.
		page="price 130 yen";
		JOptionPane changed=pane("マッチしました!");
		assertTrue(message(changed).contains("【結果】price 130 yen\n"));
		press(changed,0);
	}

	@Test
	@SuppressWarnings("removal")
	void saveAndExitWritesTheSettingsOnYesOnly() throws Exception
	{
		row(1,"price","http://127.0.0.1/");
		SwingUtilities.invokeAndWait(()->field(panel,1,2).setText("memo"));
		// Item 0 of menu 0 is save-and-exit. Option 1 declines, so nothing is written.
		click(menu(panel,0).getItem(0));
		press(pane("確認"),1);
		assertFalse(settings.exists());

		AtomicBoolean exited=new AtomicBoolean();
		// Exiting raises a SecurityException instead of stopping the JVM. The empty
		// checkPermission allows everything else.
		System.setSecurityManager(new SecurityManager()
		{
			@Override public void checkPermission(Permission p) {}
			@Override public void checkExit(int status) { throw new SecurityException("exit "+status); }
		});
		try
		{
			// invokeLater is used because the click blocks in the modal confirm dialog that press
			// answers.
			SwingUtilities.invokeLater(()->
			{
				try { menu(panel,0).getItem(0).doClick(); }
				catch(SecurityException e) { exited.set(true); }
			});
			press(pane("確認"),0);
			waitFor(exited::get);
		}
		finally
		{
			System.setSecurityManager(null);
		}
		// 15 lines are 5 rows of 3 fields.
		assertEquals(15, Files.readAllLines(settings.toPath()).size());
		RunDogFenvato read=newPanel();
		assertEquals("price", field(read,1,0).getText());
		assertEquals("http://127.0.0.1/", field(read,1,1).getText());
		assertEquals("memo", field(read,1,2).getText());
		// Rows left untouched are saved with the default URL text.
		assertEquals("http://", field(read,2,1).getText());
	}

	@Test
	void aboutShowsTheCounters() throws Exception
	{
		panel.contCommed=1;
		panel.contExeced=2;
		panel.contMatched=3;
		click(menu(panel,2).getItem(0));
		JOptionPane about=pane(panel.APTITLE+" について");
		assertTrue(message(about).contains("起動日付時刻："));
		// The message ends with the commanded, executed and matched counters, in that order.
		assertTrue(message(about).endsWith("検索命令回数：1\n検索実行回数：2\n検索一致回数：3"), message(about));
		press(about,0);
	}

	@Test
	void versionCheckShowsTheMessageOrAnError() throws Exception
	{
		serve();
		// Through the proxy settings the version check reaches the local server, which then sees
		// the absolute request URI recorded below.
		System.setProperty("http.proxyHost","127.0.0.1");
		System.setProperty("http.proxyPort",""+server.getAddress().getPort());
		try
		{
			// The reply text is taken from between "MSG=" and ";".
			page="x MSG=new;";
			click(menu(panel,2).getItem(1));
			JOptionPane reply=pane("最新バージョンチェック結果");
			assertEquals("new", reply.getMessage());
			assertEquals("http://updates.example/freesoft/cgi-bin97/fenvato.vercheck.cgi?v=0.2", requested);
			press(reply,0);

			page="no message";
			click(menu(panel,2).getItem(1));
			reply=pane("最新バージョンチェック結果");
			assertTrue(message(reply).startsWith("正しいメッセージが得られませんでした"));
			press(reply,0);

			// With the server stopped the request cannot connect, which gives the
			// communication-error text.
			server.stop(0);
			click(menu(panel,2).getItem(1));
			reply=pane("最新バージョンチェック結果");
			assertEquals("サーバと通信できませんでした。", reply.getMessage());
			press(reply,0);
		}
		finally
		{
			// Cleared so later tests connect directly.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	void insertCRWrapsAtTheLineLengthAndCutsPastTheLineCount() throws Exception
	{
		// The thread is built but not started; only insertCR is called.
		RunDogFenvato.MyThread thread=new RunDogFenvato.MyThread(panel,new URL("http://127.0.0.1/"),"w",1);
		String a="a".repeat(80), b="b".repeat(80), c="c".repeat(40);
		// 200 characters at width 80 split as 80, 80 and 40, each followed by "\n". A single
		// 80-character input comes back unchanged with no newline.
		assertEquals(a+"\n"+b+"\n"+c+"\n", thread.insertCR(a+b+c,80,15));
		assertEquals(a, thread.insertCR(a,80,15));
		String cut=thread.insertCR("x".repeat(2000),80,15);
		// 2000 characters are cut to 1280, which is 16 lines of 80.
		assertEquals("x".repeat(1280), cut.replace("\n",""));
		assertEquals(16, cut.split("\n").length);
	}

	/////// helpers

	RunDogFenvato newPanel() throws Exception
	{
		// A one-slot array lets the lambda hand the panel back out.
		RunDogFenvato[] made=new RunDogFenvato[1];
		SwingUtilities.invokeAndWait(()->
		{
			JFrame f=new JFrame();
			made[0]=new RunDogFenvato(f);
			f.getContentPane().add(made[0]);
			f.setSize(500,200);
			// The frame must be showing for dialogs to appear and for menu() to find its menu bar.
			f.setVisible(true);
		});
		return made[0];
	}

	/** Serves page on 127.0.0.1, counting the requests; returns its URL. */
	String serve() throws Exception
	{
		// Port 0 picks a free ephemeral port on loopback.
		server=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),0),0);
		server.createContext("/", ex->
		{
			requested=ex.getRequestURI().toString();
			hits.incrementAndGet();
			// Page is read once per request and sent with a fixed length.
			byte[] body=page.getBytes("UTF-8");
			ex.sendResponseHeaders(200,body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		return "http://127.0.0.1:"+server.getAddress().getPort()+"/";
	}

	void row(int i, String word, String url) throws Exception
	{
		SwingUtilities.invokeAndWait(()->
		{
			field(panel,i,0).setText(word);
			field(panel,i,1).setText(url);
			checkbox(panel,i).setSelected(true);
		});
	}

	/** Clicks on the event thread without waiting for a dialog that the click opens to close. */
	static void click(AbstractButton b) throws Exception
	{
		// The empty invokeAndWait returns once the click has run, or once it is blocked in a modal
		// dialog whose event loop runs later events.
		SwingUtilities.invokeLater(b::doClick);
		SwingUtilities.invokeAndWait(()->{});
	}

	static void press(JOptionPane pane, int option) throws Exception
	{
		// The option is the button's index in the pane, for example 0 for yes and 1 for no.
		SwingUtilities.invokeAndWait(all(pane,JButton.class).get(option)::doClick);
	}

	static JOptionPane pane(String title) throws Exception
	{
		waitFor(()->!dialogs(title).isEmpty());
		return all(dialogs(title).get(0),JOptionPane.class).get(0);
	}

	static List<JDialog> dialogs(String title)
	{
		List<JDialog> found=new ArrayList<>();
		for(Window w : Window.getWindows())
			if(w instanceof JDialog && w.isShowing() && ((JDialog)w).getTitle().startsWith(title)) found.add((JDialog)w);
		return found;
	}

	static String message(JOptionPane pane)
	{
		return (String)pane.getMessage();
	}

	static void waitFor(BooleanSupplier done) throws Exception
	{
		// Polls every 50 ms for up to 30 seconds, then fails the test.
		for(long end=System.currentTimeMillis()+30000; System.currentTimeMillis()<end; Thread.sleep(50))
			if(done.getAsBoolean()) return;
		fail("timed out");
	}

	/** Counts this process's open file descriptors on p (Linux). */
	static long openFiles(Path p) throws Exception
	{
		long n=0;
		// Each fd entry is a link, and its canonical path is the file it points to.
		for(File fd : new File("/proc/self/fd").listFiles())
			if(p.toString().equals(fd.getCanonicalPath())) n++;
		return n;
	}

	static <T extends Component> List<T> all(Container c, Class<T> type)
	{
		List<T> found=new ArrayList<>();
		for(Component child : c.getComponents())
		{
			if(type.isInstance(child)) found.add(type.cast(child));
			// A depth-first pre-order walk keeps components in the order they were added, which
			// the index helpers below rely on.
			if(child instanceof Container) found.addAll(all((Container)child,type));
		}
		return found;
	}

	static JButton button(RunDogFenvato p) { return all(p,JButton.class).get(0); }
	static JCheckBox checkbox(RunDogFenvato p, int row) { return all(p,JCheckBox.class).get(row); }
	/** col 0 is the word, 1 the URL and 2 the memo. */
	static JTextField field(RunDogFenvato p, int row, int col) { return all(p,JTextField.class).get(row*3+col); }
	static JMenu menu(RunDogFenvato p, int m) { return ((JFrame)SwingUtilities.getWindowAncestor(p)).getJMenuBar().getMenu(m); }
}
