/*
 * Edits a title screen stored as byte arrays in the project's working map: four text fields per
 * language plus one shared credit line, their column/row positions, and a 2-bit-per-pixel logo.
 * The language and field combos choose which map keys are used, and reload copies those entries
 * into the text area, spinners and capacity label. Text changes reach the map only through apply,
 * which validates, records a project checkpoint and writes the bytes. Logo strokes write straight
 * into the logo array. Both the logo canvas and the preview draw from the same arrays, using a
 * 40x25 grid of 8x8 character cells on a 320x200 screen.
 */
package cauldron.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;

/** Edits the title-screen logo pixels and the title text strings and their positions. */
public final class TitlePanel extends JPanel {
    private final Supplier<Project> source;
    /**
     * The selected index picks the lang() code and the logo; index 0 uses its own logo, while
     * indices 1 and 2 share the other one.
     */
    private final JComboBox<String> language = new JComboBox<>(new String[]{"German", "English", "French"});
    private final JComboBox<String> field = new JComboBox<>(new String[]{"Programming / design headings","Author names","Copyright","Start prompt","Devil-System credit (all languages)"});
    /**
     * Spinner ranges match the 40-column by 25-row text grid that apply and drawText use.
     */
    private final JTextArea text = new JTextArea(8, 32); private final JSpinner x = new JSpinner(new SpinnerNumberModel(0,0,39,1)); private final JSpinner y = new JSpinner(new SpinnerNumberModel(0,0,24,1));
    /**
     * pen holds the logo colour value 0 to 3 for the next stroke. font is reloaded on every
     * reload, and onChanged is run after every committed text or logo change.
     */
    private final JLabel capacity = new JLabel(); private final Preview preview = new Preview(); private final LogoCanvas logo = new LogoCanvas(); private final JSlider zoom = new JSlider(2,10,4); private int pen = 2; private byte[] font; public Runnable onChanged = () -> {};
    public TitlePanel(Supplier<Project> source) {
        super(new BorderLayout()); this.source=source; JPanel top=new JPanel(new FlowLayout(FlowLayout.LEFT)); top.add(new JLabel("Language:")); top.add(language); top.add(new JLabel("Text field:")); top.add(field); add(top,BorderLayout.NORTH);
        JPanel textTab=new JPanel(new BorderLayout()); textTab.add(new JScrollPane(text),BorderLayout.CENTER); JPanel pos=new JPanel(new FlowLayout(FlowLayout.LEFT)); pos.add(new JLabel("Column:")); pos.add(x); pos.add(new JLabel("Row:")); pos.add(y); JButton apply=new JButton("Apply text / position"); apply.addActionListener(e->apply()); pos.add(apply); textTab.add(pos,BorderLayout.NORTH); textTab.add(capacity,BorderLayout.SOUTH);
        JPanel logoTab=new JPanel(new BorderLayout()); JPanel tools=new JPanel(); tools.add(new JLabel("Logo pen:")); Color[] colors={Color.BLACK,Color.WHITE,Color.YELLOW,Color.RED}; for(int i=0;i<4;i++){int value=i;JButton b=new JButton(""+i);b.setBackground(colors[i]);b.setOpaque(true);b.setForeground(i==0?Color.WHITE:Color.BLACK);b.addActionListener(e->pen=value);tools.add(b);} tools.add(new JLabel("Zoom:")); tools.add(zoom); logoTab.add(tools,BorderLayout.NORTH); logoTab.add(new JScrollPane(logo),BorderLayout.CENTER);
        JTabbedPane tabs=new JTabbedPane(); tabs.addTab("Title text",textTab); tabs.addTab("Logo pixels",logoTab); JSplitPane split=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,tabs,new JScrollPane(preview)); split.setResizeWeight(.45); add(split,BorderLayout.CENTER);
        add(new JLabel("Shared by Classic and Enhanced. English / French share the logo. Text is committed on Save; logo strokes are immediately undoable. @ = copyright, | = dash, ` = accent."),BorderLayout.SOUTH);
        // Changing the language or the field reloads every widget from the project. A zoom change
        // revalidates the canvas so that its scroll pane picks up the new preferred size.
        language.addActionListener(e->reload()); field.addActionListener(e->reload()); zoom.addChangeListener(e->{logo.revalidate();logo.repaint();}); reload(); }
    private Project project(){return source.get();}
    public int gameLanguage(){return language.getSelectedIndex();}
    private String lang(){return new String[]{"de","en","fr"}[language.getSelectedIndex()];}
    private String key(){return field.getSelectedIndex()==4?"title_shared_credit":"title_"+lang()+"_txt_"+new String[]{"credit1","credit2","copyright","press_fire"}[field.getSelectedIndex()];}
    private String posKey(){return "title_"+lang()+"_pos_txt_"+new String[]{"credit1","credit2","copyright","press_fire"}[Math.min(3,field.getSelectedIndex())];}
    /**
     * Each byte holds four pixels, so rows are width()/4 bytes long: 43 bytes for the 172-pixel
     * logo and 35 for the 140-pixel one.
     */
    private String logoKey(){return language.getSelectedIndex()==0?"title_logo":"title_logo_en";} private int width(){return language.getSelectedIndex()==0?172:140;} private int height(){return language.getSelectedIndex()==0?28:29;}
    /**
     * Reading stops at the first '$', which acts as the end marker. Stored '\r' line breaks become
     * '\n' for the text area.
     */
    private String decode(byte[] data){StringBuilder b=new StringBuilder();for(byte c:data){if(c=='$')break;b.append(c=='\r'?'\n':(char)(c&255));}return b.toString();}
    /**
     * One byte of each text array is kept for the '$' terminator, so an array of length 20 allows
     * 19 characters. If the font file cannot be read, a 1216-byte buffer (76 glyphs of 16 bytes)
     * is used so the preview still renders.
     */
    public void reload(){text.setText(decode(project().working.get(key()))); byte[] p=project().working.get(posKey()); x.setValue(p[0]&255); y.setValue(p[1]&255); x.setEnabled(field.getSelectedIndex()!=4);y.setEnabled(field.getSelectedIndex()!=4); capacity.setText("Maximum "+(project().working.get(key()).length-1)+" characters including line breaks. Click Apply to commit."); try{font=Files.readAllBytes(project().root.resolve("src/gfx/font.bin"));}catch(Exception e){font=new byte[1216];} logo.revalidate();logo.repaint();preview.repaint();}
    /**
     * Returns true without writing when the text matches the stored bytes and the position is
     * unchanged (the credit field ignores position). Otherwise it defers to apply, whose result
     * becomes the answer.
     */
    public boolean commit(){byte[] p=project().working.get(posKey()); return text.getText().equals(decode(project().working.get(key())))&&(field.getSelectedIndex()==4||((Integer)x.getValue()==(p[0]&255)&&(Integer)y.getValue()==(p[1]&255)))||apply();}
    private boolean apply(){try{String s=text.getText().toUpperCase(Locale.ROOT).replace("\r",""); if(!s.matches("[A-Z0-9 @.,`|\\n]*")) throw new IllegalArgumentException("Use A-Z, 0-9, spaces, @ . , ` | and line breaks."); byte[] cur=project().working.get(key()); if(s.length()+1>cur.length) throw new IllegalArgumentException("This field has room for "+(cur.length-1)+" characters including line breaks."); int xx=field.getSelectedIndex()==4?(project().working.get("title_"+lang()+"_pos_txt_copyright")[0]&255)+1:(Integer)x.getValue(),yy=field.getSelectedIndex()==4?(project().working.get("title_"+lang()+"_pos_txt_copyright")[1]&255)+1:(Integer)y.getValue(); String[] lines=s.split("\n",-1); if(yy+lines.length>25) throw new IllegalArgumentException("Text extends below the screen."); for(String line:lines) if(xx+line.length()>40) throw new IllegalArgumentException("Text extends beyond the right edge (40 columns)."); byte[] out=new byte[cur.length]; Arrays.fill(out,(byte)'$'); for(int i=0;i<s.length();i++) out[i]=(byte)(s.charAt(i)=='\n'?'\r':s.charAt(i)); project().checkpoint(); project().working.put(key(),out); if(field.getSelectedIndex()!=4){byte[] p=project().working.get(posKey()); p[0]=((Integer)x.getValue()).byteValue(); p[1]=((Integer)y.getValue()).byteValue();} onChanged.run(); reload(); return true;}catch(Exception e){JOptionPane.showMessageDialog(this,e.getMessage(),"Cannot apply title",JOptionPane.ERROR_MESSAGE);return false;}}
    // 2-bit pixels, four per byte: low bit in the high nibble, high bit in the low nibble
    private int logoPixel(int x,int y){int b=project().working.get(logoKey())[y*(width()/4)+x/4]&255,shift=7-x%4;return (b>>shift&1)|((b>>(shift-4)&1)<<1);} private Color color(int v){return new Color[]{Color.BLACK,Color.WHITE,Color.YELLOW,Color.RED}[v];} private void drawLogo(Graphics g,int ox,int oy,int sx,int sy){for(int y=0;y<height();y++)for(int x=0;x<width();x++){g.setColor(color(logoPixel(x,y)));g.fillRect(ox+x*sx,oy+y*sy,sx,sy);}}
    public BufferedImage screen(){BufferedImage image=new BufferedImage(320,200,BufferedImage.TYPE_INT_RGB);Graphics g=image.getGraphics();drawLogo(g,(320-width())/2,8,1,1);String[] ids={"credit1","credit2","copyright","press_fire"};Color[] colors={Color.RED,Color.WHITE,Color.YELLOW,Color.RED};for(int i=0;i<4;i++){byte[] pos=project().working.get("title_"+lang()+"_pos_txt_"+ids[i]);drawText(g,decode(project().working.get("title_"+lang()+"_txt_"+ids[i])),pos[0]&255,pos[1]&255,colors[i]);}byte[] p=project().working.get("title_"+lang()+"_pos_txt_copyright");drawText(g,decode(project().working.get("title_shared_credit")),(p[0]&255)+1,(p[1]&255)+1,Color.YELLOW);g.dispose();return image;}
    /**
     * Maps characters to glyph numbers: space 0, '@' 38, '.' 39, ',' 74, '`' 75, letters ch-54 (so
     * 'A' is 11) and other characters ch-47 (so '0' is 1). '|' falls in the letter branch and
     * gives 70. Each glyph is 16 bytes, two bytes per pixel row, using the same bit layout as the
     * logo. Nonzero pixels are drawn in the single colour c. The bounds check skips glyphs that
     * lie past the end of the font.
     */
    private void drawText(Graphics g,String s,int sx,int sy,Color c){int x=sx,y=sy;g.setColor(c);for(char ch:s.toCharArray()){if(ch=='\n'){y++;x=sx;continue;}int n=ch==' '?0:ch=='@'?38:ch=='.'?39:ch==','?74:ch=='`'?75:ch>='A'?ch-54:ch-47;if(n>=0&&(n+1)*16<=font.length)for(int py=0;py<8;py++)for(int px=0;px<8;px++){int b=font[n*16+py*2+px/4]&255,shift=7-px%4,v=(b>>shift&1)|((b>>(shift-4)&1)<<1);if(v!=0)g.fillRect(x*8+px,y*8+py,1,1);}x++;}}
    /**
     * The stroke flag ensures that one press-and-drag records a single checkpoint, taken at the
     * first pixel that actually changes. Clicks on pixels already in the pen colour record
     * nothing. The write clears both bits of the pixel and then sets the pen's low bit at shift
     * and its high bit at shift-4. Example: x 5 gives shift 6, so the bits go to positions 6 and
     * 2. Grid lines are drawn only from zoom 4 upward.
     */
    private class LogoCanvas extends JPanel{boolean stroke;LogoCanvas(){setBackground(Color.DARK_GRAY);MouseAdapter a=new MouseAdapter(){public void mousePressed(MouseEvent e){stroke=false;paintAt(e);}public void mouseDragged(MouseEvent e){paintAt(e);}public void mouseReleased(MouseEvent e){stroke=false;}};addMouseListener(a);addMouseMotionListener(a);}public Dimension getPreferredSize(){return new Dimension(width()*zoom.getValue(),height()*zoom.getValue());}private void paintAt(MouseEvent e){int z=zoom.getValue(),x=e.getX()/z,y=e.getY()/z;if(x<0||y<0||x>=width()||y>=height()||logoPixel(x,y)==pen)return;if(!stroke){project().checkpoint();stroke=true;}byte[] b=project().working.get(logoKey());int i=y*(width()/4)+x/4,shift=7-x%4;b[i]=(byte)(b[i]&~((1<<shift)|(1<<(shift-4)))|((pen&1)<<shift)|(((pen>>1)&1)<<(shift-4)));repaint();preview.repaint();onChanged.run();}protected void paintComponent(Graphics g){super.paintComponent(g);int z=zoom.getValue();drawLogo(g,0,0,z,z);if(z>=4){g.setColor(new Color(80,80,80,90));for(int x=0;x<=width();x++)g.drawLine(x*z,0,x*z,height()*z);for(int y=0;y<=height();y++)g.drawLine(0,y*z,width()*z,y*z);}}}
    /**
     * Rebuilds the screen image on every paint and draws it at twice its size, 640x400.
     */
    private class Preview extends JPanel{Preview(){setPreferredSize(new Dimension(640,400));setBackground(Color.BLACK);}protected void paintComponent(Graphics g){super.paintComponent(g);g.drawImage(screen(),0,0,640,400,null);}}
}
