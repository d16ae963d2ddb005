/*
 * Computes chi-square statistics from pasted text: init builds the form, the choice selects one of
 * three tests, and go has getInput parse the input area into table before it computes the
 * statistic, degrees of freedom, p-value and warnings into the output area. The prompt in start is
 * shared state: getInput strips it before parsing, and the choice listener swaps it while keeping
 * the pasted data. Unreadable input goes through err, which writes to the output area and opens an
 * Err window. main hosts the applet in a centered Frame when it runs standalone.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;
import java.util.Vector;

public class Chi2 extends Applet {
	private TextArea ta = new TextArea(8,8);
	private TextArea ta2 = new TextArea(8,8);
	private Button bn = new Button("Go");
	private Button clear = new Button("Clear");

	private String start;
	/**
	 * Prompts are indexed like types, so the selected index picks both the prompt and the matching
	 * entry of explns.
	 */
	private final String starts[]= {"Paste (Ctrl-v or Apple-v) data in 2 columns (Observed Expected):\n","Paste (Ctrl-v or Apple-v) data in 1 column (Observed):\n", "Paste (Ctrl-v or Apple-v) data in m X n table:\n"};

	/**
	 * Frame size used only by main when the applet runs standalone.
	 */
	static private int appletW=450;
	static private int appletH=450;
	
	private double x[];
	private double y[];

	private Choice chi = new Choice();
	private String types[] = {"Goodness of fit w expected freq","Goodness of fit", "Test of independence"};

	private String explns[] = {
	"Tests goodness of fit to a user-provided model. \nUser provides expected frequencies.\n" +
	"p<0.05 suggests no fit to the user-provided model.",

	"Tests goodness of fit to an equal-frequency model. \nExpected frequencies calculated from marginal Ns.\n" +
	"p<0.05 suggests no fit to the equal-frequency model.",

	"Tests whether there is relationship between row and column frequencies. \nExpected frequencies calculated from marginal Ns.\n" +
	"p<0.05 suggests there is relationship between row and column frequencies."
	};
	
	/**
	 * One row per input line and one column per field; null after unreadable input.
	 */
	private double[][] table;
	private Checkbox yates = new Checkbox("Continuity Correction");
	
	public void init() {
		for (int i=0; i<types.length; i++) {
			chi.add(types[i]);
		}
		
		Container mainPanel = new Panel();
		mainPanel.setLayout(new BorderLayout());
		mainPanel.add(ta, BorderLayout.NORTH);
		mainPanel.add(chi, BorderLayout.CENTER);
		mainPanel.add(ta2, BorderLayout.SOUTH);

		Container buttonPanel = new Panel();
		buttonPanel.add(yates);
		buttonPanel.add(bn);
		buttonPanel.add(clear);
		this.setLayout(new BorderLayout());
		this.add(mainPanel, BorderLayout.CENTER);
		this.add(buttonPanel, BorderLayout.SOUTH);

		bn.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {go();}} );

		clear.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {clear();}} );

		chi.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				int index= chi.getSelectedIndex();
				String input = ta.getText();
				
				// keep the pasted data, replace only the prompt line
				int tmp = input.indexOf(start,0);
				int StartPos=0;
				// If the old prompt is absent, StartPos stays 0 and the whole text is kept after
				// the new prompt.
				if (tmp>-1) StartPos=tmp+start.length();
				
				start = starts[index];
				ta.setText(start + input.substring(StartPos, input.length()));
				ta2.setText(explns[index]);
			}
		});
		// clear sets start before the choice listener or getInput can read it.
		this.clear();
	}

	public void go() {
		// Fills table before any statistic is computed; unreadable data leaves it null and
		// getInput's warning shown.
		getInput();
		if (table==null) return;
		int index = chi.getSelectedIndex();
		// With no rows, or one column where two are needed, the statistics would read missing cells.
		if (table.length==0 || (index==0 && table[0].length<2)) {
			ta2.setText("Warning: data not in the required format.");
			return;
		}
		// Warnings follow the numbers: first checkFreq's low-frequency warning, then checkStatus's
		// format or sign warning.
		ta2.setText("Chi-square: "+ new Float(chi2(index, table, yates.getState())).toString()+"\n"
		+"Degree of freedom: "+df(index, table)+"\n"
		+"p-value: "+new Float(pvalue(chi2(index, table, yates.getState()),df(index, table))).toString()
		+checkFreq(table)
		+"\n\n"+checkStatus(index, table)
		);
	}
	
	/**
	 * Goodness-of-fit tests use rows minus one, and independence uses (rows-1)(cols-1), so a 3x4
	 * table gives 6; an unknown index gives -1.
	 */
	public int df(int index, double[][] table) {
		int df = -1;
		if (index<2) df = table.length-1;
		else if (index==2) df = (table.length-1)*(table[0].length-1);
		return df;
	}
	
	/**
	 * Counts every cell under 5, including the expected column in the two-column test; a 2x2 table
	 * with one such cell gives 0.25, which is above 0.2, so the warning is returned instead of an
	 * empty string.
	 */
	public String checkFreq(double[][] observed) {
		int counter = 0;
		String s = "";
		for (int i=0; i<observed.length; i++) {
			for (int j=0; j<observed[0].length; j++) {
				if (observed[i][j]<5.0) counter++;
			}
		}
		if (1.0*counter/observed.length/observed[0].length > 0.2) {
		s = "\n\nWarning: more than 20% of cells have frequency values less than 5.";
		}
		return s;
	}
	
	/**
	 * Returns the upper-tail probability of the chi-square distribution; with df 1 and chi above
	 * 1000 the tail is taken as 0.
	 */
	public double pvalue(double chi, int df) {
		if (df==1 & chi>1000) {return 0;}
		// large values: approximate via the 1-df case
		if (df>1000 | chi>1000) {
			double p;
			// t measures the squared distance of chi from its mean df; half the 1-df tail of t is
			// used when chi lies above df, and its complement otherwise. For example, df 2000 and
			// chi 2100 give t = 10000/4000 = 2.5.
			double t = (chi-df)*(chi-df)/2/df;
			p = pvalue(t, 1)/2;
			if (chi>df) {
				return p;
			} else {
				return 1-p;
			}
		}
		// series expansion of the chi-square distribution
		double r = Math.exp(-1*chi/2);
		// mod returns 1 only for odd df, which adds the sqrt(2chi/pi) factor; the loop then
		// multiplies by chi/i for i = df, df-2, ... down to 2.
		if (mod(df,2)==1) {
			r = r*Math.sqrt(chi*2/Math.PI);
		}
		for (int i=df; i>=2; i=i-2) {
			r = r * chi / i;
		}
		int i = df;
		double t = r;
		// Terms are added until one drops below 1e-10 of the first term, and r then holds the
		// lower tail. For df 2 and chi 2, r starts at e^-1 and adds e^-1(1/2+1/6+1/24+...),
		// reaching 1-e^-1, so p is about 0.368.
		while (t>0.0000000001*r) {
			i=i+2;
			t = t * chi / i;
			r = r + t;
		}
		return 1-r;
	}
	
	/**
	 * Takes the Yates-corrected statistic when the checkbox is set.
	 */
	public double chi2(int index, double[][] table, boolean cc) {
		if (cc) return ychi2(index, table);
		else return chi2(index,table);
	}
	
	/**
	 * Index 0 reads observed values from column 0 and expected values from column 1; index 1
	 * compares each row to the mean sum/rows; index 2 uses etable. A zero expected value makes
	 * that term infinite or NaN.
	 */
	public double chi2(int index, double[][] table) {
		double x=0;
		if (index==0) {
			for (int i=0; i<table.length; i++) {
			x+=(table[i][0]-table[i][1])*(table[i][0]-table[i][1])/table[i][1];
			}
		} else if (index==1) {
			double sum=0;
			for (int i=0; i<table.length; i++) {
				sum+=table[i][0];
			}
			for (int i=0; i<table.length; i++) {
				x+=((table[i][0]-sum/table.length)*(table[i][0]-sum/table.length)/(sum/table.length));
			}
		} else if (index==2) {
			double[][] etable = etable(table);	
			for (int i=0; i<table.length; i++) {
			for (int j=0; j<table[0].length; j++){
				x+=(table[i][j]-etable[i][j])*(table[i][j]-etable[i][j])/etable[i][j];
			}
			}
		}
		return x;
	}
	
	/**
	 * Covers the same three cases as chi2, but each term subtracts 0.5 from |O-E| before squaring;
	 * O 12 and E 10 give 1.5^2/10 = 0.225.
	 */
	public double ychi2(int index, double[][] table) {
		double x=0;
		if (index==0) {
			for (int i=0; i<table.length; i++) {
			x+=(Math.abs(table[i][0]-table[i][1])-0.5)*(Math.abs(table[i][0]-table[i][1])-0.5)/table[i][1];
			}
		} else if (index==1) {
			double sum=0;
			for (int i=0; i<table.length; i++) {
				sum+=table[i][0];
			}
			for (int i=0; i<table.length; i++) {
				x+=((Math.abs(table[i][0]-sum/table.length)-0.5)*(Math.abs(table[i][0]-sum/table.length)-0.5)/(sum/table.length));
			}
		} else if (index==2) {
			double[][] etable = etable(table);	
			for (int i=0; i<table.length; i++) {
			for (int j=0; j<table[0].length; j++){
				x+=(Math.abs(table[i][j]-etable[i][j])-0.5)*(Math.abs(table[i][j]-etable[i][j])-0.5)/etable[i][j];
			}
			}
		}
		return x;
	}
	
	/**
	 * Subtracts b until n is no longer positive, then adds b back, so for positive a the result
	 * lies in 1..b: mod(3,2) is 1 and mod(4,2) is 2.
	 */
	public int mod(int a,int b) {
		int n = a;
		while (n>0) {
			n = n - b;
		}
		return n+b;
	}
	
	// expected frequencies from row and column totals
	public double[][] etable(double[][] table) {
		double[][] etable= new double[table.length][table[0].length];
		double[] rs = new double[table.length];
		double[] cs = new double[table[0].length];
		double sum=0;
		for (int i=0; i<table.length; i++) {
			for (int j=0; j<table[0].length; j++) {
				rs[i]+=table[i][j];
				sum+=table[i][j];
			}
		}
		for (int j=0; j<table[0].length; j++) {
			for (int i=0; i<table.length; i++) {
				cs[j]+=table[i][j];
			}
		}
		// Each expected cell is the row total times the column total over the grand total; for
		// [[10,20],[30,40]], cell (0,0) is 30*40/100 = 12.
		for (int i=0; i<table.length; i++) {
			for (int j=0; j<table[0].length; j++){
				etable[i][j]=rs[i]*cs[j]/sum;
			}
		}
		return etable;		
	}
	
	/**
	 * Each check overwrites s, so only the last triggered warning is returned; for index 0, a
	 * wrong column count wins over the other warnings.
	 */
	public String checkStatus(int index, double[][] table) {
		String s ="";
		if (index==0) {
			double sum1=0, sum2=0;
			for (int i=0; i<table.length; i++) {
				sum1+=table[i][0];
				sum2+=table[i][1];
			if (table[i][0] < 0 | table[i][1] < 0) s="Warning: negative frequency.";
			}
			// The two totals may differ by at most 1% of their combined sum; 100 against 103 gives
			// 3/203, about 0.015, which triggers the warning.
			if (Math.abs(sum1-sum2)/(sum1+sum2)>0.01) s="Warning: expected and observed total frequencies do not match.";
			if (table[0].length != 2) s="Warning: data not in the required format.";
		} else if (index==1) {
			if (table[0].length != 1) s="Warning: data not in the required format.";	
			for (int i=0; i<table.length; i++) {
				for (int j=0; j<table[0].length; j++) {
					if (table[i][j]<0) s="Warning: negative frequency.";
				}
			}
		} else if (index==2) {
			if (table[0].length==1) s="Warning: data not in the required format.";
			for (int i=0; i<table.length; i++) {
				for (int j=0; j<table[0].length; j++) {
					if (table[i][j]<0) s="Warning: negative frequency.";
				}
			}
		}
		return s;
	}
	
	/**
	 * Resets the input to the current test's prompt and blanks the output; start must match the
	 * displayed prompt for getInput to strip it.
	 */
	public void clear() {
		start=starts[chi.getSelectedIndex()];
		ta.setText(start);
		ta2.setText(" ");	
	}
	
	/**
	 * Keeps only characters accepted by Character.isJavaIdentifierStart, compacting them in place:
	 * the first loop skips the leading run, then later qualifying characters are copied down to
	 * index i, so "ab1c" becomes "abc".
	 */
	public String removeAllNonLetters(String s) {
		StringBuffer buffer = new StringBuffer(s);
		int i=0;
		
		for (i=0; i<buffer.length(); i++) {
			if (Character.isJavaIdentifierStart(buffer.charAt(i))) continue;
			break;
		}
		if (i<buffer.length()) {
			for (int j=i+1; j<buffer.length(); j++) {
				if (Character.isJavaIdentifierStart(buffer.charAt(j))) {
					buffer.setCharAt(i++, buffer.charAt(j));
				}
			}
		}
		buffer.setLength(i);
		return buffer.toString();
	}
	
	public void getInput() {
		String s = ta.getText();
		
		// Only text after the first occurrence of the prompt is parsed; without the prompt, the
		// whole text is read.
		int tmp = s.indexOf(start);
		if (tmp > -1) {
			s = s.substring(tmp + start.length());
		}
		// Tokenizing on "\n" skips empty lines, while whitespace-only lines yield zero fields.
		StringTokenizer lines = new StringTokenizer(s, "\n");
		String line = null;
		int n = 0;
		int ok = 1;
		// At most 200 columns are held; a wider line throws ArrayIndexOutOfBoundsException, which
		// is caught below as a format error.
		Vector<Double>[] columns=new Vector[200];
		for (int i=0; i<columns.length; i++) {
			columns[i] = new Vector<Double>(1000);
		}
		
		// one Vector per column
		while (lines.hasMoreTokens()) {
			try {
				line = lines.nextToken();
				StringTokenizer fields = new StringTokenizer(line);
				int col = 0;
				while (fields.hasMoreTokens()) {
					columns[col].addElement(new Double(fields.nextToken()));
					col++;
				}
				// The first line with fields fixes the column count n; later lines with another
				// count, including whitespace-only lines, set ok to 0. Each failing line calls
				// err, so each one opens its own window.
				if (n==0) n=col;
				if (n!=col) {
					ok=0;
					err("Warning: data not in the required format.");
				}
			}
			catch (Exception e) {
				ok=0;
				err("Warning: data not in the required format.");
			}
		}
		// On error table is cleared, so go shows no earlier result.
		if (ok==0) {
			table=null;
			return;
		} else {
			// The row count comes from the first column; when no line had fields, n is 0 and the
			// table has zero rows, which go rejects.
			table=new double[columns[0].size()][n];
			for (int i=0; i<columns[0].size(); i++) {
				for (int j=0; j<n; j++) {
					table[i][j] = columns[j].get(i);
				}
			}
		}
	}
	
	/**
	 * Shows the message in the output area and also in a new Err window.
	 */
	public void err(String s) {
		ta2.setText(s);
		new Err(s).setVisible(true);
	}

	/**
	 * Runs the applet outside a browser: init is called directly, the frame is sized from appletW
	 * and appletH and centered on screen, and closing it disposes the frame.
	 */
	public static void main(String[] args) {
		Chi2 applet = new Chi2();
		applet.init();
		Frame frame = new Frame();
		frame.addWindowListener(new WindowAdapter() {public void windowClosing(WindowEvent e) {frame.dispose();}} );
		frame.setTitle("Chi-square Calculator");
		frame.add(applet,BorderLayout.CENTER);
		frame.setSize(appletW,appletH);
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		frame.setLocation((dim.width- frame.getSize().width)/2, (dim.height-frame.getSize().height)/2);
		frame.setVisible(true);
		frame.setIconImage(Toolkit.getDefaultToolkit().getImage("icon.gif"));
		frame.show();
	}
}
