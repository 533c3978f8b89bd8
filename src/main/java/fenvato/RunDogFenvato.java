/*
 * Watches up to five web pages for search words in a Swing window and tells the user when a word
 * appears. Each table row holds a word, a URL and a memo. Pressing the button starts one MyThread
 * per checked row; it reads the page every visitInt seconds, cuts out the text from the word up to
 * the next tag, and shows it in a dialog. The button's label doubles as the run state:
 * ButtonListener and the workers decide what to do by comparing it with STARTIT or STOPIT. The
 * constructor loads the rows from a text file, the exit menu item writes them back, and shared
 * counters feed the About dialog.
 */
package fenvato;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * <p>Title: RunDog Fenvato</p>
 * <p>Description: 指定URLのページを定期的に読み、検索語が現れたら通知する.</p>
 */

public class RunDogFenvato extends JPanel 
{
	/**
	 * Shown in the window title through APTITLE and sent with the version check.
	 */
	final String APVER="0.2";
	final String APTITLE="RunDog Fenvato ver."+APVER;
	final String VERCHECKCGI="http://updates.example/freesoft/cgi-bin97/fenvato.vercheck.cgi";
	//バージョンチェックCGIのURL.
	//最後に"?v=xx.xx"と自身のバージョンを渡す.

	final int WORDSCOUNT=5;   //登録できる単語の数
	/**
	 * Each running MyThread reads this value before each sleep, so a change from the menu takes
	 * effect at the next wait without restarting the searches.
	 */
	private int visitInt=60;  //インターネットアクセス間隔(秒)初期値
	/**
	 * INTI, INTS and INTS_C are parallel arrays: entry k holds the seconds, the unmarked label and
	 * the marked label of the same choice, and IntListener matches the clicked item's text against
	 * INTS to pick k.
	 */
	private final int[] INTI={10,30,60};
	private final String[] INTS=
	{
		"○ 検索間隔:約10秒",
		"○ 検索間隔:約30秒",
		"○ 検索間隔:約1分",
	};
	private final String[] INTS_C = 
	{
		"● 検索間隔:約10秒",
		"● 検索間隔:約30秒",
		"● 検索間隔:約1分",
	};
	
	final int MSGLENGTH=80;  //メッセージボックスに表示する1行の長さ
	final int MSGLOWS=15;    //　そこでの折り返し行数
	
		///// メニューアイテム
		final JMenuItem int0Item=new JMenuItem(INTS[0]);
		final JMenuItem int1Item=new JMenuItem(INTS[1]);
  		/**
  		 * Starts with the marked label because visitInt starts at 60, the third choice.
  		 */
  		final JMenuItem int2Item=new JMenuItem(INTS_C[2]);

		private JFrame jfrm;
		private final JButton btn = new JButton();
		/**
		 * Index 0 of each row array is the header row built in the constructor, and search rows
		 * are 1 to WORDSCOUNT, which is why the row loops start at 1.
		 */
		private final JCheckBox[] cbtn = new JCheckBox[WORDSCOUNT+1];  //0-WORDS
		private final JTextField[] words = new JTextField[WORDSCOUNT+1];
		private final JTextField[] urls = new JTextField[WORDSCOUNT+1];
		private final JTextField[] coms = new JTextField[WORDSCOUNT+1];
  		/**
  		 * Holds one worker per row, or null when that row isn't running; stopping and exiting
  		 * interrupt and clear the entries.
  		 */
  		private MyThread[] mythr=new MyThread[WORDSCOUNT+1];
		/**
		 * The button label is the run state, so these exact strings are what ButtonListener and
		 * the workers compare against.
		 */
		private final String STARTIT="停止中(クリックで検索開始)";
		private final String STOPIT="検索中(クリックで検索停止)";
		private String saveFileName; 

        final Date STARTDATE=new Date();
				//起動日時
		private final SimpleDateFormat formatter =   
				  new SimpleDateFormat 
				  ("MMM月dd日（EEE）HH:mm:ss", Locale.getDefault());

        /**
         * contCommed is changed by ButtonListener, while the workers change the other two inside
         * synchronized blocks on this panel; the About dialog reads all three.
         */
        int contCommed=0;   //検索命令回数カウンタ
        int contExeced=0;   //コマンド実行回数カウンタ
        int contMatched=0;  //一致した回数カウンタ

        
	/*********************
	 *  メニュー定義
	 ********************/
		//Menus: フレームのメニューバー
        private final JMenuBar mb=new JMenuBar();
  		  private final JMenu fileMenu=new JMenu("ファイル");
 			  private final JMenuItem exitItem=new JMenuItem("保存して終了");
 		  private final JMenu confMenu=new JMenu("設定");
 		  private final JMenu helpMenu=new JMenu("ヘルプ");
 		    private final JMenuItem aboutItem=new JMenuItem(APTITLE+" について");
 		   private final  JMenuItem vercheckItem=
 		   	        new JMenuItem("最新バージョンのチェック");
 		   	         //cgiにアクセスし、バージョンをチェック.

	/*********************
	 * コンストラクタ
	 ********************/
		public RunDogFenvato(JFrame jf)
		{
			jfrm=jf;    
			// Gives "fenvato.RunDogFenvato.txt", resolved against the working directory.
			saveFileName=this.getClass().getName() + ".txt";   
			  //設定を書き込むファイル名をクラス名から類推する

			  //メインパネル	  
			  setLayout(new BorderLayout());
			    btn.setText(STARTIT);
				add(btn, BorderLayout.SOUTH);
				btn.addActionListener (new ButtonListener());
			    JPanel pnl1 = new JPanel();
			    JPanel pnl2 = new JPanel();
			    //各種定義
			    pnl1.setLayout(new GridLayout(WORDSCOUNT+1,1));
			    pnl2.setLayout(new GridLayout(WORDSCOUNT+1,3));
			    for(int i=0; i<=WORDSCOUNT; i++)
			    {
				    cbtn[i]=new JCheckBox();
				    words[i]=new JTextField();
				    urls[i]=new JTextField();
				    coms[i]=new JTextField();
				    
				    pnl1.add(cbtn[i]);
			 	    pnl2.add(words[i]); pnl2.add(urls[i]);pnl2.add(coms[i]);
			    }
			    //配置
			    cbtn[0].setVisible(false);
			    words[0].setText("検索語");
			    words[0].setHorizontalAlignment(SwingConstants.CENTER);
				words[0].setEditable(false);
			    urls[0].setText("URL");
			    urls[0].setHorizontalAlignment(SwingConstants.CENTER);
			    urls[0].setEditable(false);
			    coms[0].setText("メモ");
				coms[0].setHorizontalAlignment(SwingConstants.CENTER);
			    coms[0].setEditable(false);
			    // The row fields are still empty at this point, so each URL field gets the scheme
			    // prefix; a settings file read below overwrites it.
			    for(int i=1; i<=WORDSCOUNT; i++)
			    {
				   if(urls[i].getText().length()==0)
			    		urls[i].setText("http://");
			    }
			    add(pnl1,BorderLayout.WEST);
			    add(pnl2,BorderLayout.CENTER);
			    
		/*********************
		 * メニューバーの設定
		 ********************/
				jfrm.setTitle(APTITLE);
				jfrm.setJMenuBar(mb);
				 mb.add(fileMenu);
				   fileMenu.add(exitItem);
				 mb.add(confMenu);
				 mb.add(helpMenu);
				   // The group lets only one interval item be selected at a time, while the ●/○
				   // marks in their labels are set by IntListener.
				   ButtonGroup confGroup=new ButtonGroup();
				   confGroup.add(int0Item);
				   confGroup.add(int1Item);
				   confGroup.add(int2Item);
				  confMenu.add(int0Item);
				  confMenu.add(int1Item);
				  confMenu.add(int2Item);
				 helpMenu.add(aboutItem);
				 helpMenu.add(vercheckItem);

			  //アクションリスナ設定
			    exitItem.addActionListener(new ExitListener());
			    aboutItem.addActionListener(new AboutListener());
			    
			    int0Item.addActionListener(new IntListener());
			    int1Item.addActionListener(new IntListener());
			    int2Item.addActionListener(new IntListener());
			    vercheckItem.addActionListener(new VercheckListener());
			    
			/********************************************************
			 * 設定ファイル読込
			 *******************************************************/
	        try 
			{
				// The file holds fifteen lines: word, URL and memo for rows 1 to 5 in that order,
				// which is the layout ExitListener writes. Each line is trimmed before use.
				BufferedReader br = new BufferedReader
				       (new FileReader(saveFileName));
				for(int i=1; i<=WORDSCOUNT; i++)
				{
					words[i].setText(br.readLine().trim());
					urls[i].setText(br.readLine().trim());
					coms[i].setText(br.readLine().trim());
				}
			    br.close();
			} 
			catch (FileNotFoundException fe) 
			{
				//設定ファイルが無ければ初期状態のまま
	        } 
			catch (IOException ie) 
			{
		  	   JOptionPane.showMessageDialog(jfrm, 
   			   	"設定ファイルはありますが読込めませんでした:"+ie.toString(), 
   			   	"ファイル読込エラー", JOptionPane.ERROR_MESSAGE);
	    	}


		} //End of public RunDogFenvato(JFrame jf)

		/*********************
		 *  終了
		 ********************/
		class ExitListener implements ActionListener 
		{
	      public void 		actionPerformed(ActionEvent e) 
	      {
	        //終了確認
	        int ans=JOptionPane.showConfirmDialog(jfrm,
	        	"終了してもよろしいですか？",
	        	"確認",
	        	JOptionPane.YES_NO_OPTION,
	        	JOptionPane.QUESTION_MESSAGE);
	      	// Any other answer, or closing the dialog, cancels the exit.
	      	if(ans!=JOptionPane.YES_OPTION) return;   
		    // Each worker is interrupted and dropped before saving; a worker that is sleeping
		    // between reads leaves its loop through InterruptedException.
		    for(int i=1; i<=WORDSCOUNT; i++)
			{
				if(mythr[i]!=null) 
				{
					mythr[i].interrupt();
					mythr[i]=null;
				}
			}
	        //設定をファイル保存
	        try 
			{
				// FileWriter replaces the old contents with the fifteen lines written here. A
				// write failure is reported, but the program still exits afterwards.
				PrintWriter pw = new PrintWriter(
				                 new FileWriter(saveFileName));
				for(int i=1; i<=WORDSCOUNT; i++)
				{
					pw.println(words[i].getText());
					pw.println(urls[i].getText());
					pw.println(coms[i].getText());
				}
				pw.flush();
				pw.close();
			}
			catch (Exception ae) 
			{
		  	   	JOptionPane.showMessageDialog(jfrm, 
				   "設定ファイルが書けません:"+ae.toString(), 
				   "ファイル書込エラー", JOptionPane.ERROR_MESSAGE);
			}
			//終了
			System.exit(0);
	      } //End of public void actionPerformed(ActionEvent e)
  	    } //End of class ExitListener
		
	
	/********************
	 * インターバル変更
	 * ****************/
		 class IntListener implements ActionListener 
		 {
			public void actionPerformed(ActionEvent e) 
			{
				// The choice is found by comparing the clicked item's label with its unmarked INTS
				// label, so only an item showing ○ matches. The matching branch stores the seconds
				// and relabels all three items so that exactly one shows ●.
				JMenuItem selectedMenu=(JMenuItem)e.getSource();
				if(selectedMenu.getText().equals(INTS[0]))
				{
					visitInt=INTI[0]; 
					int0Item.setText(INTS_C[0]);
					int1Item.setText(INTS[1]);
					int2Item.setText(INTS[2]);
				}
				else if(selectedMenu.getText().equals(INTS[1]))
				{
					visitInt=INTI[1];
					int0Item.setText(INTS[0]);
					int1Item.setText(INTS_C[1]);
				    int2Item.setText(INTS[2]);
				}	
				else if(selectedMenu.getText().equals(INTS[2]))
				{
					visitInt=INTI[2];
					int0Item.setText(INTS[0]);
					int1Item.setText(INTS[1]);
				    int2Item.setText(INTS_C[2]);
				}	
				
			} 
		} //End of class IntListener
	
	
	/********************
	 * ABOUTダイアログ
	 *******************/
	 class AboutListener implements ActionListener 
	 {
      public void 		actionPerformed(ActionEvent e) 
      {
        // Shows the start time and the three counters as they stand when the dialog opens.
        JOptionPane.showMessageDialog(jfrm, 
			  	APTITLE+"\n\n"
				+"Prototype version by Taro Sample (author@mail.example)\n"
				+"(c) Copyright 2003 Sample Works (http://www.works.example/)\n\n"
			  	+"起動日付時刻："+formatter.format(STARTDATE)+"\n"
			  	+"検索命令回数："+contCommed+"\n"
			  	+"検索実行回数："+contExeced+"\n"
			  	+"検索一致回数："+contMatched, 
			  	APTITLE+" について", JOptionPane.INFORMATION_MESSAGE);
      }
  	 }
	
	
	/********************
	 * バージョンチェックのリスナー
	 ********************/
	class VercheckListener implements ActionListener 
	{
	  public void actionPerformed(ActionEvent e) 
      {
      	URL urlv;
      	try
      	{
      		// The version goes in as a query parameter, so the request ends in ?v=0.2.
      		urlv=new URL(VERCHECKCGI+"?v="+APVER);
      	}
      	catch(MalformedURLException me)
      	{
      		JOptionPane.showMessageDialog(jfrm,
					  		VERCHECKCGI+"?v="+APVER+" is Malformed URL.", 
							"最新バージョンチェック結果",
							 JOptionPane.ERROR_MESSAGE);
			return;
      	} 
      	//メイン**********************
      	String msgString;
      	try
		{
			BufferedReader bufread = new BufferedReader(
		   new InputStreamReader(urlv.openStream(),"JISAutoDetect"));
			StringBuffer sbuffer=new StringBuffer();
			String works;
			while((works=bufread.readLine())!=null)
			{
				sbuffer.append(works);
			}
			bufread.close();
			msgString=sbuffer.toString();
			// The reply text is the part between "MSG=" and the first ";" after it; for a body "OK
			// MSG=new version;" that gives "new version". If either marker is missing, an error is
			// shown instead.
			int startind=msgString.indexOf("MSG=");
			int endind=msgString.indexOf(";",startind);					
			if(startind==-1 || endind==-1)
			{
				JOptionPane.showMessageDialog(jfrm,
					  		"正しいメッセージが得られませんでした。\n("+
							VERCHECKCGI+"?v="+APVER+")",
							"最新バージョンチェック結果",
							 JOptionPane.ERROR_MESSAGE);
				return;
			}
			else  //マッチ判定
			{
				msgString=msgString.substring(startind+4,endind);					
			}
		}
		catch(IOException ie)
	    {
			JOptionPane.showMessageDialog(jfrm,
  				   "サーバと通信できませんでした。",
				   "最新バージョンチェック結果",
				   JOptionPane.ERROR_MESSAGE);
			return;
	    } 
			   JOptionPane.showMessageDialog(jfrm, 
			  	msgString, 
			  	"最新バージョンチェック結果", JOptionPane.INFORMATION_MESSAGE);

	  } //End of actionPerformed(ActionEvent e) 
    } //End of class VercheckListener
	

	/***************************
	 *  ボタンがおされたときのアクション
	 * ************************/
	class ButtonListener implements ActionListener
	{
		public void actionPerformed (ActionEvent event)
		{
	  /*************************************
	    * チェックをオンにすると入力禁止にし、
	    * 新しいスレッドを起動する 
		*
		* 【ボタンが「停止中」の場合】
		************************************/
	  if(btn.getText().equals(STARTIT))
	  {
   			// Every checked row with a non-empty word gets its own thread. A row whose URL doesn't
   			// parse is unchecked and skipped, while the other rows still start.
   			int i=1;
			boolean isSelected=false;
		  	for(i=1; i<=WORDSCOUNT; i++)
			{
				//チェックボックスが有効な場合選択中とみなし...
			  if(cbtn[i].isSelected()&&words[i].getText().length()>0)
				{
				 // This is set before the URL is parsed, so a row with a bad URL still counts and
				 // suppresses the "no data" message below.
				 isSelected=true;
				 try
				 {	
					URL urli=new URL(urls[i].getText().trim());				
				     mythr[i]=new MyThread(RunDogFenvato.this,urli,words[i].getText().trim(),i);
				     mythr[i].start();
					// The label changes as soon as one thread starts, so with several rows the
					// button reads STOPIT even if later rows fail.
					btn.setText(STOPIT);	//マルチ実行の場合の対応
					contCommed++;
				 }
				 catch(MalformedURLException me)
				 {
					JOptionPane.showMessageDialog(jfrm,
							i+"件目の "+urls[i].getText().trim()+
							" は、URLとして正しくありません.", 
				  			"検索できません",
				   			JOptionPane.ERROR_MESSAGE);
						cbtn[i].setSelected(false);
				 }					 
			   }
			}
			
			if(isSelected==false)
		  	 JOptionPane.showMessageDialog(jfrm,
			  	 "検索語とURLを入力した行のチェックをオンにしてください", 
			  	 "対象データがありません",
			  	 JOptionPane.ERROR_MESSAGE);
			
	 	} 
		/*************************************
	    * 【ボタンが「検索中」の場合】
		************************************/
		else if(btn.getText().equals(STOPIT))
   		{
			// Stopping interrupts each worker and clears its slot; the checkboxes stay checked, so
			// the same rows restart on the next press.
			for(int i=1; i<=WORDSCOUNT; i++)
			{
				if(mythr[i]!=null) 
				{
					mythr[i].interrupt();
					mythr[i]=null;
				}
			}
			btn.setText(STARTIT);		   
		}

		/*************************************
	    * 個々の入力項目の発動可能/不可能切り替え
		************************************/
		if(btn.getText().equals(STOPIT))
		{
			for(int i=1; i<=WORDSCOUNT; i++)
			{
				cbtn[i].setEnabled(false);
				words[i].setEditable(false);
				urls[i].setEditable(false);
				coms[i].setEditable(false);
				fileMenu.setEnabled(false);
				confMenu.setEnabled(false);
			}
		}
		else
		{
			for(int i=1; i<=WORDSCOUNT; i++)
			{
				cbtn[i].setEnabled(true);
				words[i].setEditable(true);
				urls[i].setEditable(true);
				coms[i].setEditable(true);
				fileMenu.setEnabled(true);
				confMenu.setEnabled(true);
			}
		}
	   }

	} //End of class ButtonListener 

	/*******************************
	 * 内部クラス"MyThread"
	 * ボタンを押して始動
	 ******************************/
    static class MyThread extends Thread 
    {
    	/**
    	 * Gives the worker access to its row's checkbox, memo and URL field, the interval, the
    	 * counters, and the widgets it resets.
    	 */
    	final RunDogFenvato fenvato;
		URL targetu;
		String targets;
		int targeti;
		
		MyThread(final RunDogFenvato fenvato, URL u, String s, int i)
		{
			this.fenvato = fenvato;
			
			targetu=u;
			targets=s;
			targeti=i;
			
			setPriority(4); //デフォルト(5)より低くする
		}
		
		  public void run() 
		  {
			// Holds the result the user chose not to be told about again; an identical cut-out
			// text is then skipped silently.
			String last_matchs="";
			boolean isSleeped=false;   //スレッド最初の起動ではsleepしない.
		  	try
		  	{
				// The loop runs while the thread isn't interrupted and its row stays checked. An
				// interrupt during sleep leaves through the InterruptedException handler instead.
				while(!Thread.interrupted()&&
						fenvato.cbtn[targeti].isSelected())
				{	  
			  	   // Counts every pass. The first pass reads the page at once, and later passes
			  	   // wait visitInt seconds first, e.g. 60000 ms at the default.
			  	   synchronized(fenvato) { fenvato.contExeced++; }
					if(isSleeped)
					  Thread.sleep(1000*fenvato.visitInt);  //visitInt秒ごと
					isSleeped=true;
				
					BufferedReader bufread = new BufferedReader(
						new InputStreamReader(targetu.openStream(),"JISAutoDetect"));
					StringBuffer sbuffer=new StringBuffer();
					String works;
					while((works=bufread.readLine())!=null)
					{
						sbuffer.append(works);
					}
					bufread.close();
					String matchs=sbuffer.toString();
					// The kept text runs from the word's position to the next '<'. For a page
					// containing "Price 100</b>" and the word "Price" the result is "Price 100";
					// with no '<' after the word it is the rest of the page.
					int startind=matchs.indexOf(targets);
					//++++マッチするとき++++
					if(startind>=0)
					{
							//その後から一番近いタグまでの内容を...   
							int endind=matchs.indexOf("<",startind);
							if(endind!=-1)
							   matchs=matchs.substring(startind,endind);
							else
							   matchs=matchs.substring(startind,matchs.length());
							
							// Only a result that differs from the remembered one opens a dialog.
							// The dialog blocks this thread, so no further reads happen until it
							// is answered.
							if(matchs.equals(last_matchs)==false)
							{
							  	synchronized(fenvato) { fenvato.contMatched++; }
							  	matchs=insertCR(matchs,fenvato.MSGLENGTH,fenvato.MSGLOWS);
							int ans=JOptionPane.showConfirmDialog(fenvato.jfrm,
						  	"【対象】"+targetu+" ("+fenvato.coms[targeti].getText()+")\n"+
						  	"【検索語】"+targets+"\n"+
						  	"【結果】"+matchs+"\n"+
						  	"\n"+	
							"このURLへのこの検索語のサーチを終了しますか？\n"+
						  	"・はい：終了する\n"+
							"・いいえ：続行するが、同じ結果は通知しない\n"+
						  	"・取消し：続行し、同じ結果でも通知する",
						  	"マッチしました! "+fenvato.formatter.format(new Date()),
						  	JOptionPane.YES_NO_CANCEL_OPTION,
			              	JOptionPane.INFORMATION_MESSAGE);
						
								// Yes stops only this row: it clears the checkbox, which ends the
								// loop at the next check. No remembers the result. Cancel or
								// closing the dialog keeps notifying, even for the same text.
								if(ans==JOptionPane.YES_OPTION)
								{
									// The rows, button and menus are Swing components, so they are changed on the
									// event thread, and this thread waits until that is done.
									SwingUtilities.invokeAndWait(new Runnable() { public void run() {
									fenvato.cbtn[targeti].setSelected(false);
		  							//全部死んでいたらSTOPITボタンをSTARTITボタンにする
  										int i;
										boolean isSelected=false;
									  	for(i=1; i<=fenvato.WORDSCOUNT; i++)
										{
										  if(fenvato.cbtn[i].isSelected())
										      isSelected=true;
           								}
										// When no row remains checked, the button label and row
										// editing are reset to the stopped state.
										if(isSelected==false)
										{
											fenvato.btn.setText(fenvato.STARTIT);		   
											for(i=1; i<=fenvato.WORDSCOUNT; i++)
											{
												fenvato.cbtn[i].setEnabled(true);
												fenvato.words[i].setEditable(true);
												fenvato.urls[i].setEditable(true);
												fenvato.coms[i].setEditable(true);
												fenvato.fileMenu.setEnabled(true);
												fenvato.confMenu.setEnabled(true);
		 						                }
										}
									}});
								}
				   		   		else if(ans==JOptionPane.NO_OPTION)
						  	       	last_matchs=matchs;
		   					}
		    	    }
				  //++++マッチしないとき++++  
				  //.indexOfがマイナスを返したということなのですが
				  //---なにもしない---
				} //End of While(!Thread.interrupted()&&　cbtn[targeti].isSelected()){
		    } 
			catch(InterruptedException e) 
			{	
			}
			catch (UnknownHostException he)
			{
				// Any read failure ends this row's thread after a message, while its checkbox and
				// the button label stay as they are.
				JOptionPane.showMessageDialog(fenvato.jfrm,
					       targeti+"件目の "+fenvato.urls[targeti].getText().trim()
						   +" が見つかりません", 
  						   "読込エラー",
					JOptionPane.ERROR_MESSAGE);

			}
			catch(IOException ie)      //その他ＩＯエラー
	    	{
		  	   JOptionPane.showMessageDialog(fenvato.jfrm, 
			   	   targeti+"件目の "+fenvato.urls[targeti].getText().trim()
				   +" で受信エラーが発生しました", 
				   "通信エラー",
				   JOptionPane.ERROR_MESSAGE);
   			} 
			catch(InvocationTargetException te)
			{
			}

		  }
		  //行挿入
		  String insertCR(String s, int len, int lows)
		  {
			// Breaks s into pieces of len characters, each followed by a newline, keeping the
			// first piece plus at most lows more. With 80 and 15, a 200-character text becomes
			// pieces of 80, 80 and 40, and text beyond 1280 characters is dropped. Text of len
			// characters or fewer comes back unchanged, without a newline.
			String nln="\n";
			String ss;

			if(s.length()<=len) return s;
			ss=s.substring(0,len)+nln;
			for(int w=1;w<=lows && s.length()>len*w; w++)
			{
				if(s.length()>len*(w+1))
					ss+=s.substring(len*w, len*(w+1))+nln;
				else
					ss+=s.substring(len*w, s.length())+nln;
			}
			return ss;
		  }
	}
  
	/**
	 * Closing the window exits straight away, so the settings are written only through the
	 * save-and-exit menu item.
	 */
	public static void main(String[] args) 
	{
        final int HEIGHT = 200;
        final int WIDTH = 500;
		JFrame f = new JFrame("RunDogFenvato");
		RunDogFenvato rdw = new RunDogFenvato(f);
		f.getContentPane().add(rdw, BorderLayout.CENTER);
		f.setSize(WIDTH, HEIGHT);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setVisible(true);
	}
} //End of public class RunDogFenvato extends JPanel
