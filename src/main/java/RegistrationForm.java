/*
 * Shows registration status and takes an email and a numeric code. The apply command appears once
 * the code field has text. Using it runs checkCode, which compares the entry with a five-digit
 * code computed from the user id by a small stack program held in checksumOps. On success, expired
 * is cleared and the code and email go to owner.register. While expired, Back quits the
 * application instead of returning. checkCode is static and, given null arguments, checks the
 * stored RC and USERID settings.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

class RegistrationForm extends Form 
implements CommandListener, ItemStateListener {
    private TextField regCodeField, emailField;
    private Command registerCommand = null;
    private boolean expired;
    private StringItem statusItem; 
    private CrozzWord owner;

    /**
     * The program computeCode runs once per user-id character, read left to right; values from -1
     * to -23 are opcodes and all others are literals.
     */
    private static final int[] checksumOps = {
        -1,0,-20,0xED0,-8,-3,-6,-2, 5,-6,-5,27,-1,3,-8,-7,-17,-6 };
    
    RegistrationForm(CrozzWord owner, String title, 
            boolean registered, int days) {
        super(title);
        this.owner = owner;
        String msg;
        // Zero or fewer remaining days counts as expired.
        expired = (days<=0);
        owner.createForm(this, this, this, null);
        if (registered) msg = "Registered -- thanks!";
        else if (expired) msg = "Expired! CrozzWord will exit.";
        else msg = "<" + days + " " + "Eval day(s) remaining.";
        append(statusItem=TextUtil.makeStringItem("Status", msg));
        append(emailField=new TextField("Email", 
            owner.getSetting("USERID"), 30, TextField.ANY));			
        // The field accepts up to 10 digits, but checkCode rejects anything that is not exactly
        // five characters long.
        append(regCodeField=new TextField("RegCode", "", 10, TextField.NUMERIC));
        append(TextUtil.makeStringItem("URL", "http://puzzlevendor.example/"));
        if (!registered) 
            append(TextUtil.makeStringItem("Benefits", "(see Help)"));
    }
    
    /**
     * The apply command is removed when the code field is emptied. registerCommand records the
     * first addition so that later keystrokes do not add the command again.
     */
    public void itemStateChanged(Item item) {
        if (item==regCodeField) {
            Command c=owner.applyCommand;
            if (regCodeField.getString().length()==0) {
                removeCommand(c);
            } else if (registerCommand!=c) {
                registerCommand = c;
                addCommand(c);
            }
        }
    }
    
    /**
     * After a successful apply, expired is false, so Back then returns normally instead of
     * quitting.
     */
    public void commandAction(Command c, Displayable d) {
        if (c==owner.backCommand) {
            if (expired) {
                owner.quit();
            } else {
                owner.commandAction(c, d);
            }
        } else if (c==owner.helpCommand) {
            owner.commandAction(c, d);
        } else if (c==owner.applyCommand) {
            String code = regCodeField.getString();
            String email = emailField.getString();
            if (checkCode(owner, code, email)) {
                expired = false;
                owner.register(code, email);
                statusItem.setText("Registered -- thanks!");
            } else statusItem.setText("code not valid");
        }
    }

    // Checks a registration code against the one computed from the user id;
    // null arguments fall back to the stored settings.
    static boolean checkCode(CrozzWord owner, 
            String regCode, String email) {
        if (regCode==null) {
            regCode = owner.getSetting("RC");
        }
        // The length test comes first, so a wrong-length code fails without running the program.
        if (regCode.length()!=5) return false;
        return regCode.equals(computeCode(checksumOps,
                email==null ? owner.getSetting("USERID") : email));
    }
    
    // Runs a small stack machine over each character of the user id.
    // Opcodes:
    //  -1 = push loop index
    //  -2 = push current char of user id
    //  -3 = push result of the previous character
    //  -4, -5 = pop 1 arg (logical not, bitwise not)
    //  -6..-23 = pop 2 args, apply operator
    //  other values are pushed as literals
    // Every pushed value is reduced to 16 bits.
    private static String computeCode(int[] code, String userID) {
        int codeLen = 5; 
        String sWord = userID;
        int len = sWord.length();
        if (len < codeLen) return "";
        if (len > 10) {
            int atPos = sWord.indexOf('@');
            if (atPos < 0) 
                sWord = sWord.substring(0, 5) + 
                    sWord.substring(len-5, len);
            len = 10;
        }

        int arg1=0, arg2=0, last=0;
        int codeLength = code.length;
        // Each step pops at most two values and pushes one, so depth never exceeds the program
        // length.
        int[] stack = new int[codeLength];
        int op, val, sp;
        for (int i=0; i<len; i++) {
            char xi = sWord.charAt(i);
            // The stack is reset for each character, so only last carries over to the next one.
            sp = 0;
            // Evaluate function using top of stack for operands
            for (int k=0; k<codeLength; k++)
            {
                // Opcodes below -3 pop arg2 and those below -5 also pop arg1, so arg1 is the
                // deeper operand for binary operators.
                if ((op=code[k])<-3) {
                    arg2 = stack[--sp];
                    if (op<-5) {
                        arg1 = stack[--sp];
                    }
                }
                switch (-op) {
                    case 1:
                        val = i; // loop iteration counter
                        break;
                    case 2:
                        val = xi; // user id character
                        break;
                    case 3:
                        val = last; // previous result
                        break;
                    case 4:
                        val = (arg2==0 ? 1 : 0); 
                        break; // logical not
                    
                    case 5:
                        val = ~arg2;
                        break;
                    case 6:
                        val = arg1 + arg2;
                        break;
                    case 7:
                        val = arg1 - arg2;
                        break;
                    case 8:
                        val = arg1 * arg2;
                        break;
                    case 9:
                        // A zero divisor throws ArithmeticException, which checkCode does not
                        // catch.
                        val = arg1 / arg2;
                        break;
                    case 10:
                        val = arg1 % arg2;
                        break;
                    case 11:
                        val = arg1 & arg2;
                        break;
                    case 12:
                        val = arg1 | arg2;
                        break;
                    case 13:
                        val = arg1 ^ arg2;
                        break;
                    
                    case 14:
                        val = (arg1 > arg2 ? 1 : 0);
                        break;
                    case 15:
                        val = (arg1 < arg2 ? 1 : 0);
                        break;
                    case 16:
                        val = arg1 >> arg2;
                        break;
                    case 17:
                        val = arg1 << arg2;
                        break;
                    case 18:
                        val = (arg1 > 0 && arg2 > 0 ? 1 : 0);
                        break;
                    case 19:
                        val = (arg1  > 0 || arg2 > 0 ? 1 : 0);
                        break;
                    case 20:
                        val = (arg1 == arg2 ? 1 : 0);
                        break;
                    case 21:
                        val = (arg1 >= arg2 ? 1 : 0);
                        break;
                    case 22:
                        val = (arg1 <= arg2 ? 1 : 0);
                        break;
                    case 23:
                        val = (arg1 != arg2 ? 1 : 0);
                        break;
                    default: 
                        val = op;
                        break; // literal
                }
                val &= 0xffff; // keep 16 bits
                if (val<0) val+=0x10000;
                stack[sp++] = val; // push value
            }
            // The character's result is the top of the stack, and it feeds opcode -3 for the next
            // character.
            last = stack[sp-1];
        }
        // Values stay at or below 65535 and fit in five digits, which is what checkCode compares
        // against.
        return TextUtil.zeroPad(last, 5);
    }    
}
