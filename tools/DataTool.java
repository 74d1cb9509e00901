import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.FileInputStream;

/**
 * Builds the binary resources from their readable sources: every data/NAME.txt becomes
 * src/main/resources/NAME.bin. Run from the project folder: java tools/DataTool.java
 *
 * Source lines hold values in the order they are written. "b", "s" and "i" switch the type
 * of the numbers that follow to byte, short or int (b at the start of each line); "u" writes
 * the rest of the line as a string (writeUTF); "c" writes the count of the numbers that follow
 * as a byte, then the numbers as shorts (one script command). "#" starts a comment, except on
 * a "u" line.
 */
public class DataTool {
    public static void main(String[] args) throws Exception {
        File[] sources = new File("data").listFiles();
        for (File source : sources) {
            String name = source.getName();
            if (name.endsWith(".txt")) {
                File target = new File("src/main/resources", name.substring(0, name.length() - 4) + ".bin");
                try (FileOutputStream out = new FileOutputStream(target)) {
                    out.write(assemble(source));
                }
                System.out.println(target);
            }
        }
    }

    static byte[] assemble(File source) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(source), "UTF-8"));
        int number = 0;
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            number++;
            String trimmed = line.trim();
            if (trimmed.startsWith("u ") || trimmed.equals("u")) {
                out.writeUTF(trimmed.length() > 2 ? trimmed.substring(2) : "");
                continue;
            }
            int hash = trimmed.indexOf('#');
            String[] tokens = (hash >= 0 ? trimmed.substring(0, hash) : trimmed).trim().split("\\s+");
            if (tokens[0].isEmpty()) {
                continue;
            }
            char type = 'b';
            if (tokens[0].equals("c")) {
                out.writeByte(tokens.length - 1);
                type = 's';
            }
            for (String token : tokens) {
                if (token.equals("b") || token.equals("s") || token.equals("i")) {
                    type = token.charAt(0);
                } else if (!token.equals("c")) {
                    int value;
                    try {
                        value = (int) (long) Long.decode(token);
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException(source + ":" + number + ": " + token);
                    }
                    if (type == 'b') {
                        out.writeByte(value);
                    } else if (type == 's') {
                        out.writeShort(value);
                    } else {
                        out.writeInt(value);
                    }
                }
            }
        }
        in.close();
        return bytes.toByteArray();
    }
}
