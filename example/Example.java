import com.fendetra.android.core.CertUtil;
import com.ixnelia.android.core.CertUtilV;

// Prints a DN field and the password answer of each class: java -cp target/classes example/Example.java DN FIELD PASSWORD
public class Example {

	public static void main(String[] args) {
		System.out.println("CertUtil.parseDN: " + CertUtil.parseDN(args[0], args[1]));
		System.out.println("CertUtilV.parseDN: " + CertUtilV.parseDN(args[0], args[1]));
		System.out.println("CertUtil.verifyPass: " + CertUtil.verifyPass(args[2]));
		System.out.println("CertUtilV.verifyPass: " + CertUtilV.verifyPass(args[2]));
	}
}
