/*
 * Builds a fixed-layout Swing configuration window with two tabs and turns button clicks into
 * calls on the setTime and setPaperCfg helpers. Every widget is created lazily by its own getter.
 * The constructor's initComponents pulls in the whole widget tree through the tab pane, which asks
 * each panel getter for its children. The first tab collects a newspaper name, class name, page
 * URL and time range, rewrites the URL into a template and saves the result as a
 * NewnewspaperConfig; its helper buttons fill in a pinyin name and a dated class name. The second
 * tab validates two ID ranges and passes each range, with its times, to setTime.freshCfg.
 */
package com.meldator.GuiTools;

import com.meldator.hanzi2pinyin.hanzi2pinyin;
import com.meldator.pojo.NewnewspaperConfig;
import com.meldator.set.setNode;
import com.meldator.set.setPaperCfg;
import com.meldator.set.setTime;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class start extends javax.swing.JFrame {
	
	/**
	 * Helpers created once per window; the click handlers reuse these same instances on every
	 * click.
	 */
	public setTime st=new setTime();
	public setPaperCfg spcfg=new setPaperCfg();
	public setNode sn=new setNode();
	private static final long serialVersionUID = 1L;
	private JPanel jPanel1;
	private JLabel jLabel0;
	private JTextField jTextField0;
	private JLabel jLabel1;
	private JTextField jTextField1;
	private JLabel jLabel2;
	private JTextField jTextField2;
	private JButton jButton0;
	private JPanel jPanel2;
	private JTabbedPane jTabbedPane0;
	private JLabel jLabel3;
	private JTextField jTextField3;
	private JLabel jLabel4;
	private JTextField jTextField4;
	private JLabel jLabel5;
	private JTextField jTextField5;
	private JLabel jLabel6;
	private JTextField jTextField6;
	private JButton jButton1;
	private JLabel jLabel8;
	private JTextField jTextField8;
	private JTextField jTextField7;
	private JLabel jLabel7;
	private JTextField jTextField9;
	private JLabel jLabel9;
	private JLabel jLabel10;
	private JTextField jTextField10;
	private JLabel jLabel11;
	private JTextField jTextField11;
	private JButton jButton2;
	private JLabel jLabel12;
	private JTextField jTextField12;
	private JTextField jTextField13;
	private JLabel jLabel13;
	private JTextField jTextField16;
	private JButton jButton4;
	/**
	 * System clipboard, looked up once when the frame is created; only the click on the pinyin
	 * field writes to it.
	 */
	public Clipboard clipboard=Toolkit.getDefaultToolkit().getSystemClipboard();
	/**
	 * Holds the most recent selection copied to the clipboard and is replaced on each click of the
	 * pinyin field.
	 */
	StringSelection wkq;
	private JButton jButton3;
	private static final String PREFERRED_LOOK_AND_FEEL = "javax.swing.plaf.metal.MetalLookAndFeel";
	
	public start() {
		super();
		initComponents();
	}
	
	/**
	 * The frame and both panels use null layout, so each child needs explicit bounds from its
	 * getter. Adding the tab pane here causes every widget to be created through the panel
	 * getters.
	 */
	private void initComponents() {
		setTitle("配置");
		setLayout(null);
		add(getJTabbedPane0());
		setSize(750, 397);
	}
	
	/**
	 * Each getter creates its widget on the first call and returns the same instance afterwards,
	 * so a panel or handler calling it again never creates a duplicate component.
	 */
	private JButton getJButton3() {
		if(jButton3 == null) {
			jButton3 = new JButton();
			jButton3.setText("尾随类名");
			jButton3.setBounds(578, 47, 94, 28);
			jButton3.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent evt) {
					jButton3MouseMouseClicked(evt);
				}
			});
		}
		return jButton3;
	}
	
	private JButton getJButton4() {
		if(jButton4 == null) {
			jButton4 = new JButton();
			jButton4.setText("拼音");
			jButton4.setBounds(108, 49, 81, 28);
			jButton4.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent evt) {
					jButton4MouseMouseClicked(evt);
				}
			});
		}
		return jButton4;
	}
	
	/**
	 * Clicking this field copies its trimmed text to the clipboard. The pinyin button fills it,
	 * and the trailing-class-name button reads it.
	 */
	private JTextField getJTextField16() {
		if(jTextField16 == null) {
			jTextField16 = new JTextField();
			jTextField16.setBounds(250, 53, 308, 22);
			jTextField16.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent evt) {
					jTextField16MouseMouseClicked(evt);
				}
			});
		}
		return jTextField16;
	}
	
	private JLabel getJLabel13() {
		if(jLabel13 == null) {
			jLabel13 = new JLabel();
			jLabel13.setText("结束时间");
			jLabel13.setBounds(215, 137, 62, 18);
		}
		return jLabel13;
	}
	
	private JTextField getJTextField13() {
		if(jTextField13 == null) {
			jTextField13 = new JTextField();
			jTextField13.setBounds(284, 135, 103, 22);
		}
		return jTextField13;
	}
	
	private JTextField getJTextField12() {
		if(jTextField12 == null) {
			jTextField12 = new JTextField();
			jTextField12.setBounds(82, 134, 103, 24);
		}
		return jTextField12;
	}
	
	private JLabel getJLabel12() {
		if(jLabel12 == null) {
			jLabel12 = new JLabel();
			jLabel12.setText("开始时间");
			jLabel12.setBounds(12, 135, 59, 18);
		}
		return jLabel12;
	}
	
	private JButton getJButton2() {
		if(jButton2 == null) {
			jButton2 = new JButton();
			jButton2.setText("增  加");
			jButton2.setBounds(436, 129, 91, 28);
			jButton2.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent evt) {
					jButton2MouseMouseClicked(evt);
				}
			});
		}
		return jButton2;
	}
	
	private JTextField getJTextField11() {
		if(jTextField11 == null) {
			jTextField11 = new JTextField();
			// Default class name, shown until the trailing-class-name button rewrites it with a
			// suffix.
			jTextField11.setText("com.meldator.NewsGetter.InfoDowloader");
			jTextField11.setBounds(250, 14, 424, 22);
		}
		return jTextField11;
	}
	
	private JLabel getJLabel11() {
		if(jLabel11 == null) {
			jLabel11 = new JLabel();
			jLabel11.setText("类名");
			jLabel11.setBounds(209, 19, 35, 18);
		}
		return jLabel11;
	}
	
	private JTextField getJTextField10() {
		if(jTextField10 == null) {
			jTextField10 = new JTextField();
			jTextField10.setBounds(66, 18, 124, 22);
		}
		return jTextField10;
	}
	
	private JLabel getJLabel10() {
		if(jLabel10 == null) {
			jLabel10 = new JLabel();
			jLabel10.setText("报 名");
			jLabel10.setBounds(18, 20, 37, 18);
		}
		return jLabel10;
	}
	
	private JLabel getJLabel9() {
		if(jLabel9 == null) {
			jLabel9 = new JLabel();
			jLabel9.setText(" 网 址");
			jLabel9.setBounds(17, 89, 40, 18);
		}
		return jLabel9;
	}
	
	private JTextField getJTextField9() {
		if(jTextField9 == null) {
			jTextField9 = new JTextField();
			jTextField9.setBounds(65, 89, 609, 22);
		}
		return jTextField9;
	}
	
	private JLabel getJLabel7() {
		if(jLabel7 == null) {
			jLabel7 = new JLabel();
			jLabel7.setText("报纸名称");
		}
		return jLabel7;
	}
	
	private JTextField getJTextField7() {
		if(jTextField7 == null) {
			jTextField7 = new JTextField();
		}
		return jTextField7;
	}
	
	private JTextField getJTextField8() {
		if(jTextField8 == null) {
			jTextField8 = new JTextField();
			jTextField8.setText("com.meldator.download.");
		}
		return jTextField8;
	}
	
	private JLabel getJLabel8() {
		if(jLabel8 == null) {
			jLabel8 = new JLabel();
			jLabel8.setText("报纸类名");
		}
		return jLabel8;
	}
	
	private JButton getJButton1() {
		if(jButton1 == null) {
			jButton1 = new JButton();
			jButton1.setText("set time");
			jButton1.setBounds(588, 43, 96, 28);
			jButton1.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent evt) {
					jButton1MouseMouseClicked(evt);
				}
			});
		}
		return jButton1;
	}
	
	private JTextField getJTextField6() {
		if(jTextField6 == null) {
			jTextField6 = new JTextField();
			jTextField6.setBounds(480, 46, 91, 22);
		}
		return jTextField6;
	}
	
	private JLabel getJLabel6() {
		if(jLabel6 == null) {
			jLabel6 = new JLabel();
			jLabel6.setText("结束时间是");
			jLabel6.setBounds(403, 44, 68, 18);
		}
		return jLabel6;
	}
	
	private JTextField getJTextField5() {
		if(jTextField5 == null) {
			jTextField5 = new JTextField();
			jTextField5.setBounds(294, 45, 95, 22);
		}
		return jTextField5;
	}
	
	private JLabel getJLabel5() {
		if(jLabel5 == null) {
			jLabel5 = new JLabel();
			jLabel5.setText("开始时间");
			jLabel5.setBounds(234, 48, 57, 18);
		}
		return jLabel5;
	}
	
	private JTextField getJTextField4() {
		if(jTextField4 == null) {
			jTextField4 = new JTextField();
			jTextField4.setBounds(157, 44, 63, 22);
		}
		return jTextField4;
	}
	
	private JLabel getJLabel4() {
		if(jLabel4 == null) {
			jLabel4 = new JLabel();
			jLabel4.setText("到");
			jLabel4.setBounds(133, 46, 20, 18);
		}
		return jLabel4;
	}
	
	private JTextField getJTextField3() {
		if(jTextField3 == null) {
			jTextField3 = new JTextField();
			jTextField3.setBounds(59, 45, 63, 22);
		}
		return jTextField3;
	}
	
	private JLabel getJLabel3() {
		if(jLabel3 == null) {
			jLabel3 = new JLabel();
			jLabel3.setText("ID 从");
			jLabel3.setBounds(11, 46, 29, 18);
		}
		return jLabel3;
	}
	
	/**
	 * The order of the addTab calls fixes the tab indices: the 配置 panel is tab 0 and the 设置 panel
	 * is tab 1.
	 */
	private JTabbedPane getJTabbedPane0() {
		if(jTabbedPane0 == null) {
			jTabbedPane0 = new JTabbedPane();
			jTabbedPane0.setBounds(23, 21, 706, 203);
			jTabbedPane0.addTab("配置", getJPanel1());
			jTabbedPane0.addTab("设置", getJPanel2());
		}
		return jTabbedPane0;
	}
	
	/**
	 * Holds two rows of ID-range and time inputs: fields 0 to 2 feed jButton0, and fields 3 to 6
	 * feed jButton1.
	 */
	private JPanel getJPanel2() {
		if(jPanel2 == null) {
			jPanel2 = new JPanel();
			jPanel2.setLayout(null);
			jPanel2.add(getJTextField0());
			jPanel2.add(getJLabel1());
			jPanel2.add(getJTextField1());
			jPanel2.add(getJLabel2());
			jPanel2.add(getJTextField2());
			jPanel2.add(getJTextField3());
			jPanel2.add(getJLabel4());
			jPanel2.add(getJTextField4());
			jPanel2.add(getJLabel5());
			jPanel2.add(getJTextField5());
			jPanel2.add(getJLabel6());
			jPanel2.add(getJTextField6());
			jPanel2.add(getJButton1());
			jPanel2.add(getJButton0());
			jPanel2.add(getJLabel0());
			jPanel2.add(getJLabel3());
		}
		return jPanel2;
	}
	
	private JButton getJButton0() {
		if(jButton0 == null) {
			jButton0 = new JButton();
			jButton0.setText("set time");
			jButton0.setBounds(587, 11, 96, 28);
			jButton0.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent evt) {
					jButton0MouseMouseClicked(evt);
				}
			});
		}
		return jButton0;
	}
	
	private JTextField getJTextField2() {
		if(jTextField2 == null) {
			jTextField2 = new JTextField();
			jTextField2.setBounds(479, 13, 94, 22);
		}
		return jTextField2;
	}
	
	private JLabel getJLabel2() {
		if(jLabel2 == null) {
			jLabel2 = new JLabel();
			jLabel2.setText("开始时间为以前的结束时间，结束时间是");
			jLabel2.setBounds(235, 14, 251, 18);
		}
		return jLabel2;
	}
	
	private JTextField getJTextField1() {
		if(jTextField1 == null) {
			jTextField1 = new JTextField();
			jTextField1.setBounds(158, 12, 63, 22);
		}
		return jTextField1;
	}
	
	private JLabel getJLabel1() {
		if(jLabel1 == null) {
			jLabel1 = new JLabel();
			jLabel1.setText("到");
			jLabel1.setBounds(134, 14, 23, 18);
		}
		return jLabel1;
	}
	
	private JTextField getJTextField0() {
		if(jTextField0 == null) {
			jTextField0 = new JTextField();
			jTextField0.setBounds(58, 13, 63, 22);
		}
		return jTextField0;
	}
	
	private JLabel getJLabel0() {
		if(jLabel0 == null) {
			jLabel0 = new JLabel();
			jLabel0.setText("ID 从");
			jLabel0.setBounds(11, 15, 35, 18);
		}
		return jLabel0;
	}
	
	/**
	 * Holds the new-newspaper form: paper name (field 10), class name (11), URL (9), start and end
	 * time (12, 13), and the pinyin field (16) with its two helper buttons.
	 */
	private JPanel getJPanel1() {
		if(jPanel1 == null) {
			jPanel1 = new JPanel();
			jPanel1.setLayout(null);
			jPanel1.add(getJLabel8());
			jPanel1.add(getJTextField8());
			jPanel1.add(getJTextField7());
			jPanel1.add(getJLabel7());
			jPanel1.add(getJLabel10());
			jPanel1.add(getJTextField10());
			jPanel1.add(getJLabel11());
			jPanel1.add(getJTextField12());
			jPanel1.add(getJTextField13());
			jPanel1.add(getJTextField9());
			jPanel1.add(getJLabel9());
			jPanel1.add(getJLabel12());
			jPanel1.add(getJLabel13());
			jPanel1.add(getJButton2());
			jPanel1.add(getJButton4());
			jPanel1.add(getJTextField16());
			jPanel1.add(getJButton3());
			jPanel1.add(getJTextField11());
		}
		return jPanel1;
	}
	
	/**
	 * If the Metal look and feel cannot be set, the error is printed and the platform default
	 * stays in effect; startup continues either way.
	 */
	private static void installLnF(){
		try{
			String lnfClassname=PREFERRED_LOOK_AND_FEEL;
			UIManager.setLookAndFeel(lnfClassname);
			
		}catch (Exception e) {
			System.err.println("Cannot install "+PREFERRED_LOOK_AND_FEEL
					+" on this platform:" +e.getMessage());
		}
	}
	
	/**
	 * Main entry of the class.
	 */
	public static void main(String[] args) {
		// Installed before any component exists, so the new frame picks up this look and feel.
		installLnF();
		// The frame is created on the event dispatch thread, as Swing requires.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				start inst = new start();
				inst.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				inst.setTitle("配置");
				// The content pane requests the 750x397 size set in initComponents, so pack sizes
				// the frame around that area plus its decorations.
				inst.getContentPane().setPreferredSize(inst.getSize());
				inst.pack();
				inst.setLocationRelativeTo(null);
				inst.setVisible(true);
			}
		});
	}
	/**
	 * Reads the first ID range and the end time, and passes the start time as null, matching the
	 * label that says the start is the previous end time. Both IDs must parse as integers with
	 * start not above end; for example, 5 and 3 is rejected. The trimmed strings, not the parsed
	 * ints, are handed to freshCfg.
	 */
	private void jButton0MouseMouseClicked(MouseEvent evt) {//jTextField0,jTextField1,jTextField2
	String startIDA=jTextField0.getText().trim();
	String endIDA=jTextField1.getText().trim();
	String startTimeA=null;
	String endTimeA=jTextField2.getText().trim();
	System.out.println(startIDA+"  oo   "+endIDA+"   o time   "+endTimeA);
	int intStartIDA=0,intEndIDA=0;
	try{
		// Integer.valueOf throws NumberFormatException on blank or non-numeric text, and the catch
		// turns that into a dialog and an early return.
		intStartIDA=Integer.valueOf(startIDA);
		intEndIDA=Integer.valueOf(endIDA);
	}catch(Exception e){
		javax.swing.JOptionPane.showMessageDialog( this, "数字有问题" );
		return;
	}
	if(intStartIDA>intEndIDA){ 
		javax.swing.JOptionPane.showMessageDialog( this, "数字有问题" );
		return;
	}
	st.freshCfg(startIDA,endIDA,startTimeA,endTimeA);
}
	
	/**
	 * Applies the same ID checks as jButton0, but takes explicit start and end times from the
	 * second row. The times are passed through as typed, without validation.
	 */
	private void jButton1MouseMouseClicked(MouseEvent evt) {
		String startIDB=jTextField3.getText().trim();
		String endIDB=jTextField4.getText().trim();
		String startTimeB=jTextField5.getText().trim();
		String endTimeB=jTextField6.getText().trim();
		System.out.println(startIDB+"  "+endIDB+"  "+startTimeB+"  "+endTimeB);
		int intStartIDB=0,intEndIDB=0;
		try{
			intStartIDB=Integer.valueOf(startIDB);
			intEndIDB=Integer.valueOf(endIDB);
		}catch(Exception e){
			javax.swing.JOptionPane.showMessageDialog( this, "数字有问题" );
			return;
		}
		if(intStartIDB>intEndIDB){ 
			javax.swing.JOptionPane.showMessageDialog( this, "数字有问题" );
			return;
		}
		st.freshCfg(startIDB,endIDB,startTimeB,endTimeB);
	}

	/**
	 * Builds a NewnewspaperConfig from the form and saves it through spcfg. The table name is the
	 * paper name itself, and the image path template embeds the paper name's pinyin.
	 */
	private void jButton2MouseMouseClicked(MouseEvent evt) {//jTextField10,jTextField11,jTextField9,jTextField12,jTextField13
			hanzi2pinyin h2p=new hanzi2pinyin();
		String paperName=jTextField10.getText().trim();
		String leiming=jTextField11.getText().trim();
		String url=jTextField9.getText().trim();
		// 将 "node" 前面的日期段替换为占位符
		int i=url.indexOf("node");
		// indexOf returns -1 when "node" is absent. Fewer than 11 characters before "node" leave
		// no room for the ten-character segment plus its separator, so both cases are rejected.
		if(i<11){
			javax.swing.JOptionPane.showMessageDialog( this, "网址有问题" );
			return;
		}
		// Takes the ten characters that end one position before "node", skipping the separator
		// just before it. With "node" at index 30, characters 19 through 28 become "{linkdate}"
		// and character 29 stays. String.replace swaps every occurrence of that text in the URL,
		// not only this one.
		url=url.replace(url.substring(i-11,i-1), "{linkdate}");
		String startTime=jTextField12.getText().trim();
		String endTime=jTextField13.getText().trim();
		NewnewspaperConfig newPC=new NewnewspaperConfig();
		newPC.setNewspapername(paperName);
		newPC.setDownloadnum(leiming);
		newPC.setPageUrlfront(url);
		newPC.setStartTime(startTime);
		newPC.setStopTime(endTime);	
		newPC.setTableName(paperName);
		// Only the pinyin of the paper name is filled in now; {date}, {pageNum} and {webSite} stay
		// as literal placeholders.
		newPC.setImageLujingMoban("e:/imagepage/"+h2p.toPinyin(paperName)+"/{date}/{pageNum}/{webSite}");
		// Any exception from addNewPaper shows the 已存在 dialog and returns, so the ok dialog
		// appears only after a successful add.
		try {
			spcfg.addNewPaper(newPC);
		} catch (Exception e) {
			javax.swing.JOptionPane.showMessageDialog( this, "已存在" );
			e.printStackTrace();
			return;
		}
		javax.swing.JOptionPane.showMessageDialog( this, "ok" );
	}

	/**
	 * Appends the pinyin field and today's date in yyyyMMdd form to the fixed prefix, overwriting
	 * whatever the class-name field held. For example, pinyin "abc" yields InfoDowloader_abc_
	 * followed by eight digits, and an empty pinyin field gives a double underscore.
	 */
	private void jButton3MouseMouseClicked(MouseEvent evt) {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		String startDate=df.format(new Date());
		jTextField11.setText("com.meldator.NewsGetter.InfoDowloader_"+
				jTextField16.getText().trim()+
				"_"+startDate);
	}

	/**
	 * Fills the field that jButton3 reads with the pinyin of the paper name, so clicking this
	 * before the trailing-class-name button builds the class name from the paper name.
	 */
	private void jButton4MouseMouseClicked(MouseEvent evt) {
		hanzi2pinyin h2p=new hanzi2pinyin();
		String paperName=jTextField10.getText().trim();
		jTextField16.setText(h2p.toPinyin(paperName));
	}

	/**
	 * Passing null as the owner means no callback runs when another program replaces the clipboard
	 * contents.
	 */
	private void jTextField16MouseMouseClicked(MouseEvent evt) {
		wkq=new StringSelection(jTextField16.getText().trim());
		clipboard.setContents(wkq, null);
	}
	
}
