// 车牌识别示例: java -cp 001_aisdk/target/lpr-sdk-0.42.jar examples/LprExample.java IMAGE [OUT]
import java.util.ArrayList;
import java.util.List;

import com.lormenix.aisdk.Const;
import com.lormenix.aisdk.EventInfo;
import com.lormenix.aisdk.LPR;

public class LprExample {
	public static void main(String[] args){
		LPR lpr = new LPR();
		// The activation result is only printed; processing goes on whatever it returns.
		System.out.println("active: " + Const.getString(lpr.active("")));

		List<EventInfo> plates = new ArrayList<EventInfo>();
		// Without a second argument the output path is null; the null roi searches the whole
		// image.
		int ret = lpr.process(args[0], args.length > 1 ? args[1] : null, null, plates);
		if(ret != Const.MERR_NORMAL){
			System.out.println(Const.getString(ret));
		}
		// Plates are printed even after an error code.
		for(EventInfo e : plates){
			System.out.println(e.plateNo + " " + e.confidence + " [" + e.rect.left + ", " + e.rect.top + ", "
					+ e.rect.right + ", " + e.rect.bottom + "]");
		}
	}
}
