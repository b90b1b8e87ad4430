package fr.zalritia.core.printer.pdl;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;

public class EscPos {
    // Dimensions maximales de la page
    public static final char MAX_PAGE_WIDTH = 255;
    public static final char MAX_PAGE_LENGTH = 127;

    // Types de caractères
    public static final int PRINT_MODE_ELITE = 1;		// 12 caractères par pouces
    public static final int PRINT_MODE_CONDENSED = 4;	// 17 cpp, Elite=1, Pica=0 à combiner
    public static final int PRINT_MODE_EMPHASIZED = 8;	// Gras
    public static final int PRINT_MODE_DOUBLE_STRIKE = 16;	// Impression 2 fois
    public static final int PRINT_MODE_DOUBLE_WIDE = 32;	// Double Width des caractères
    public static final int PRINT_MODE_ITALIC = 64;		// Italique
    public static final int PRINT_MODE_PICA = 0; // 10 cpp a combiner
    public static final int PRINT_MODE_UNDERLINE = 128;	// Souligné

    public static final int PRINT_FONT_SERIF = 0;	// Font de type serifs
    public static final int PRINT_FONT_SANS = 1;	// Font de type sans serif

    public static final int CHARSET_AMERICA = 0;
    public static final int CHARSET_FRANCE = 1;
    public static final int CHARSET_GERMANY = 2;
    public static final int CHARSET_KOREA = 13;

    // Caractères de dessin de cadre
    public static final char CP347_LIGHT_HORIZONTAL = 0xC4;	// 196 light horizontal
    public static final char CP347_LIGHT_VERTICAL = 0xB3;	// 179 light vertical
    public static final char CP347_LIGHT_DOWN_LEFT = 0xBF;	// 191 light down and left
    public static final char CP347_LIGHT_DOWN_RIGHT = 0xDA;	// 218 light down and right
    public static final char CP347_LIGHT_UP_HORIZONTAL = 0xC1;	// 193 light up and horizontal
    public static final char CP347_LIGHT_UP_LEFT = 0xD9;	// 217 light up and left
    public static final char CP347_LIGHT_UP_RIGHT = 0xC0;	// 192 light up and right
    public static final char CP347_LIGHT_DOWN_HORIZONTAL = 0xC2;	// 194 light down and horizontal
    public static final char CP347_LIGHT_VERTICAL_LEFT = 0xB4;	// 180 light vertical and left
    public static final char CP347_LIGHT_VERTICAL_RIGHT = 0xC3;	// 195 light vertical and right
    public static final char CP347_LIGHT_VERTICAL_HORIZONTAL = 0xC5;	// 197 light vertical and horizontal

    public static final char CAN = 0x18;
    public static final char COMMAND_CANCEL_BOLD = 'F';	// single point-emphasized off
    public static final char COMMAND_CANCEL_DOUBLESTRIKE = 'H';
    public static final char COMMAND_CANCEL_UNDERLINE = '-';
    public static final char COMMAND_CANCEL_ITALIC = '5';
    public static final char COMMAND_SELECT_BOLD = 'E';	// select single point-emphasized mode
    public static final char COMMAND_SELECT_DOUBLESTRIKE = 'G';
    public static final char COMMAND_SELECT_UNDERLINE = '-';
    public static final char COMMAND_SELECT_ITALIC = '4';
    public static final char COMMAND_SELECT_SUBSCRIPT = 'S';	// select subscript mode
    public static final char COMMAND_SELECT_SUPERSCRIPT = 'S'; // select superscript mode
    public static final char COMMAND_CANCEL_SUBSCRIPT_OR_SUPERSCRIPT = 'T';	// cancel subscript or superscript mode

    // Règles modification interligne
    public static final char COMMAND_ONE_PER_SIX_INCH_LINE_SPACING = '2';	// espace entre ligne = 1/6

    public static final char COMMAND_SELECT_TYPEFACE = 'k'; // Type faces - Select the typeface

    // Règle mode d'impression
    public static final char COMMAND_MASTER_SELECT = '!';// cpi et style police
    public static final char COMMAND_BOTTOM_MARGIN = 'N'; // Spécifier marge en bas
    public static final char COMMAND_RIGHT_MARGIN = 'Q'; // Spécifier marge à droite
    public static final char COMMAND_ONE_PER_EIGHT_LINE_SPACING = '0';	// espace entre ligne = 1/8
    public static final char COMMAND_LEFT_MARGIN = 'l'; // Spécifier marge à gauche
    public static final char COMMAND_PAGE_LENGTH = 'C'; // Spécifier longueur de page
    public static final char COMMAND_INITIALIZE = '@';	// Réinitialisation des paramètres d'impression

    public static final char GS = 0x1D;
    public static final char RS = 0x1E;
    public static final char US = 0x1F;

    // Misc
    public static final char VT = 0x0B; // vertical tabulation - saut a imprimante
    public static final char LF = 0x0A; // line feed - ligne suivante
    public static final char CR = 0x0D; // carriage return
    public static final char ESC = 0x1B; // escape
    public static final char FS = 0x1C; // code select / Feed
    public static final char FF = 0x0C;
    public static final char DEL = 0x7F;

    public static String esc(char cmd, char... operands){
        final StringBuilder b = new StringBuilder();
        b.append(ESC);
        b.append(cmd);
        if(operands != null) {
            for (char c : operands) {
                b.append(c);
            }
        }
        return b.toString();
    }

    public static String esc(char command){
        return esc(command, null);
    }

    public static String init(){
        return esc(COMMAND_INITIALIZE);
    }

    public static String cut(){
        return "";
    }

    public static String cutFull(){
        return "";
    }

    public static String setTextStyle(int textStyle){
        if(textStyle < 0) textStyle = 0;
        return esc('!', (char)(textStyle > 255 ? 255 : textStyle));
    }

    public static String setFontFamily(int fontFamily){
        if(fontFamily < 0) fontFamily = 0;
        return esc('M', (char)(fontFamily > 1 ? 1 : fontFamily));
    }

    public static String setCharset(int charset){
        if(charset < 0) charset = 0;
        return esc('R',(char)(charset > CHARSET_KOREA ? CHARSET_KOREA : charset));
    }

    public static String feedAndCut(int nbLinesFeed){
        if(nbLinesFeed < 0) nbLinesFeed = 0;
        return ((char)(nbLinesFeed > 255 ? 255 : nbLinesFeed))+"";
    }

    public static String feedAndCutFull(int nbLinesFeed){
        if(nbLinesFeed < 0) nbLinesFeed = 0;
        return ((char)(nbLinesFeed > 255 ? 255 : nbLinesFeed))+"";
    }

    public static String sendPulse(){
        int pulsePin = 0;
        int pulseTimeMs = 70;
        return esc('p', (char)pulsePin, (char)pulseTimeMs, (char)pulseTimeMs);
    }

    public static String openCashier(){
        return sendPulse();
    }

    public static String startPageMode(){
        return esc('L');
    }

    public static String printPageMode(){
        return esc(FF);
    }

    public static String endPageMode(){
        return "";
    }

    public static String printBufferAndFeed(int nbLinesFeed){
        if(nbLinesFeed < 0) nbLinesFeed = 0;
        return esc('d',(char)(nbLinesFeed > 255 ? 255 : nbLinesFeed));
    }

    public static String wihteBlackInvert(boolean inverted){
        return "" + (char)(inverted ? 0x01 : 0x00);
    }

    public static String setTextSize(int textSize){
        // Taille bornée à un octet
        if(textSize < 0) textSize = 0;
        return (char)(textSize > 255 ? 255 : textSize)+"";
    }

    public static String textCenter(){
        return esc('a','\01');
    }

    public static String textLeft(){
        return esc('a', '\0');
    }

    public static String textRight(){
        return esc('a', '\02');
    }

    public static String textJustify(){
        return esc('a', '\03');
    }

    public static String textFrance(){
        return setCharset(CHARSET_FRANCE);
    }

    public static String printBitImage(){
        return "";
    }

    public static String defineBitImage(byte[] bitImageBytes){
        return "" + bitImageBytes;
    }

    public String printSample(){
        String escPos = "";
        escPos += init();
        escPos += sendPulse();
        escPos += EscPos.printBitImage();
        escPos += EscPos.textCenter();
        escPos += EscPos.setTextStyle(PRINT_MODE_EMPHASIZED);
        escPos += "Test !!!!!"+'\n';
        escPos += CommonsCore.getResourceString(R.string.app_name);
        escPos += EscPos.printBufferAndFeed(5);
        escPos += EscPos.cut();
        escPos += "Page 2222 !!!!!"+'\n';
        escPos += EscPos.printBufferAndFeed(5);
        escPos += EscPos.cutFull();
        return escPos;
    }

    public static String testPrint(){
        return "";
    }

    public static String generateBarcodeCommand(String data, int type, int height, int width, int readeable, int pos){
        String command = "";
        command += (char)pos+"";
        command += (char)readeable+"";
        command += (char)height+"";
        command += (char)width+"";
        command += (char)type+"";
        command += (char)data.length()+"";
        command += data;

        return command;
    }

}
