// 铅笔画示例: java -cp 002_aisdk/target/pencil-sdk-0.41.jar examples/PencilExample.java IN OUT
import com.lormenix.aisdk.Const;
import com.lormenix.aisdk.Pencil;

public class PencilExample {
	public static void main(String[] args){
		Pencil pencil = new Pencil();
		System.out.println("active: " + Const.getString(pencil.active("")));
		// Both arguments are required; each returned code is printed as text, whether or not it is
		// MERR_NORMAL.
		System.out.println("process: " + Const.getString(pencil.process(args[0], args[1])));
	}
}
