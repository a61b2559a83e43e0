/*
 * Connects the app's Wrapper card-reader interface to a Bluetooth payment pad SDK. It starts the
 * Bluetooth service, sends read, PIN, issuer-script and parameter-loading requests to the pad, and
 * turns the pad's asynchronous replies into Wrapper callbacks. Requests go out through
 * jioPaypad.procesRequest. Replies arrive in DeviceResponseHandler.processResponse, which runs on
 * the wrapper's UI thread and branches on the request type each reply answers. EMV parameters are
 * loaded as a chain: each step is sent only when the pad acknowledges the step before. The static
 * last4, isInitialized and dongleSN are state shared between the request methods, the response
 * handler and the connection callback.
 */
package ralnoro;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralnoro.mpos.android.BluetoothService;
import com.ralnoro.mpos.android.RalnoRo;
import com.ralnoro.mpos.android.RequestType;
import com.ralnoro.mpos.android.contract.IBleConnection;
import com.ralnoro.mpos.android.contract.IPaypadListener;
import com.ralnoro.mpos.android.contract.IRequest;
import com.ralnoro.mpos.android.paypad.KpcProtocol;
import com.ralnoro.mpos.android.paypad.PayPadResponse;
import com.ralnoro.mpos.android.request.AIDParameters;
import com.ralnoro.mpos.android.request.CAPublicKey;
import com.ralnoro.mpos.android.request.EMVIssuerScript;
import com.ralnoro.mpos.android.request.GenericDataRequest;
import com.ralnoro.mpos.android.request.LoadAIDList;
import com.ralnoro.mpos.android.request.LoadPublicKeys;
import com.ralnoro.mpos.android.request.PinRequest;
import com.ralnoro.mpos.android.request.StopTransaction;
import com.ralnoro.mpos.android.response.CancelResponse;
import com.ralnoro.mpos.android.response.DeviceInfoResponse;
import com.ralnoro.mpos.android.response.EMVIssuerScriptResult;
import com.ralnoro.mpos.android.response.FailureResponse;
import com.ralnoro.mpos.android.response.GenericDataResponse;
import com.ralnoro.mpos.android.response.InitializeResponse;
import com.ralnoro.mpos.android.response.MsrResponse;
import com.ralnoro.mpos.android.response.PinResponse;
import com.valnetia.roamreaderunifiedapi.constants.Command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import wrapper.CommonInterface;
import wrapper.Dongle;
import wrapper.DongleDiscovery;
import wrapper.Wrapper;

import wrapperutils.CalculateAmount;
import wrapperutils.Logger;

/**
 * One object plays both roles: the wrapper calls it through CommonInterface, and startDevice
 * registers it with BluetoothService through IBleConnection so processBleconnection receives the
 * connection outcome.
 */
public class JP extends Activity implements CommonInterface,IBleConnection{


	/**
	 * The SDK handle is obtained in a field initializer, so it exists before the constructor body
	 * runs. readCard obtains it again through wrapperContext if it is ever null.
	 */
	private RalnoRo jioPaypad = RalnoRo.getInstance(this);	
	private  Context wrapperContext;
	private  Wrapper  wrapper;
	/**
	 * Kept so that destroy and processBleconnection can stop the service that startDevice started;
	 * it is null before startDevice and after a disconnect.
	 */
	Intent intent;
	/**
	 * True while the pad is taken to be connected. processBleconnection sets it from the
	 * connection flag and getDongleID sets it from isPayPadConnected. Clearing it makes the next
	 * getDongleID query the device again instead of answering from the cache.
	 */
	private  boolean isInitialized = false;
	public  static boolean  btstatus;
	/**
	 * A single handler instance is passed to every initialize call, so replies after startDevice
	 * and after readCard's re-initialization reach the same processResponse.
	 */
	IPaypadListener responseHandler = new  DeviceResponseHandler();
	private static Logger mLog ;
	/**
	 * Last four characters of the most recently read PAN. It is static, so all instances share it.
	 * pinPrompt sends no PIN request while it is null or empty, and the icc read branch does not
	 * update it.
	 */
	private static   String  last4;
	BluetoothService btmessage;  
	/**
	 * Counts how many times the EMV parameters have been loaded after a connection. Only the first
	 * cached-branch call, where the count is 0, starts a load.
	 */
	private int dongleIdCount=0;
	/**
	 * Serial number cached from GET_DEVICEINFO and READ_ALL replies; getDongleID returns it
	 * directly once isInitialized is true, even if it is still null.
	 */
	public  String dongleSN=null;
	 /**
	  * Both lists are held between steps of the load chain. loadEmvParams or injectKeysList fills
	  * them before the chain starts, and submitAIDList and submitPublicKey read them later, when
	  * the pad acknowledges a clear step.
	  */
	 ArrayList<CAPublicKey> publicKeyList;  
	 ArrayList<AIDParameters> aidList;  
	 private String mAmount = "";
	  private Stack<Command> loadEMVParamsStack = new Stack();

	   int currPublicKeyIndex = 0;
	    private String kanhaAmount;
	
	@SuppressWarnings("static-access")
	public JP(Context applicationContext, Wrapper dongleCard){
		
		 btmessage = BluetoothService.getInstance();
		 this.wrapperContext = applicationContext;
		 this.wrapper=dongleCard;
		
	}

	@Override
	public void startDevice() {
		if (wrapper.getBluetoothDevice() != null) 
		{
			try
			{
			wrapper.toaster("Please Wait, Connecting To Device");
			BluetoothDevice device = this.wrapper.getBluetoothDevice();
			 // Registering before the service starts ensures the connection callback has a
			 // receiver as soon as the service reports.
			 btmessage.registerCallbackResponse(this);
			 this.intent = new Intent(this.wrapperContext,BluetoothService.class);
			 System.out.println("startDevice MAC Address :"+device.getAddress());
			 intent.putExtra("MAC",device.getAddress());
			 this.wrapperContext.startService(intent);
			 // Any exception in these steps is printed and reported to the caller as a failed connection.
			 jioPaypad.initialize(responseHandler);
			 
			}
	
			catch(Exception e)
			{
				// A false status lets the wrapper treat the device as not connected, the same
				// signal processBleconnection sends on a disconnect.
				wrapper.returnDongleStatus(false);
								
				System.out.println("Exception --------------> "+e);			
			}
		}
	}

	@Override
	public void initializeDongle() {
		
		if(jioPaypad == null)
		{
			wrapper.toaster("Device Disconnected.Please Ensure that Device Is ON & Click On Tap To Activate To Connect");
		}
	}

	@Override
	public void getDongleID() {		
		
		if(jioPaypad != null)
		{
			if(!isInitialized)
			{
				wrapper.setDongleActivation(true);
				// The SDK's own connection check decides the flag, so a pad that is not connected
				// leaves it false and no request is sent.
				isInitialized=jioPaypad.isPayPadConnected();
				if(isInitialized)
				{
					jioPaypad.procesRequest(RequestType.GET_DEVICEINFO, null);
				}				
			}else{
				System.out.println("ELSE");
				// The wrapper's dongleID is overwritten with the cached value, which may be null
				// if no device-info or read reply has arrived yet.
				wrapper.dongleID = dongleSN;
				wrapper.returnDongleID(dongleSN);
				// For the first time loading the latest EMVParams after the bluetooth 
				// connection.
				if (dongleIdCount==0) {
					// processBleconnection also increments this count after its own load, so after
					// that path the cached branch never starts a second load.
					dongleIdCount++;
					loadEmvParams();
				}			
						
			}
		
		
		}
	}
   /**
    * Both lists are rebuilt before the first request because the pad's acknowledgements later make
    * submitAIDList and submitPublicKey read them. Only CLEAR_AIDLIST is sent here;
    * DeviceResponseHandler sends each later step in turn.
    */
   private void loadEmvParams(){
		
		initializePublicKeysList();
		initializeAIDsList();
		jioPaypad.procesRequest(RequestType.CLEAR_AIDLIST, null);
		
	}
   /**
    * Replaces aidList with nine fixed entries, each built with the same six-argument constructor
    * that injectKeysList fills from server data.
    */
   private void initializeAIDsList(){
		aidList = new ArrayList<AIDParameters>();
		aidList.add(new AIDParameters("A000000004","1010","0002","3031","00","01"));
		aidList.add(new AIDParameters("A000000004","3060","0002","3031","00","01"));

		aidList.add(new AIDParameters("A000000003","1010","008C","3031","00","01"));
		aidList.add(new AIDParameters("A000000003","2010","008C","3031","00","01"));
		aidList.add(new AIDParameters("A000000003","3010","008C","3031","00","01"));
		aidList.add(new AIDParameters("A000000025","01","0001","3031","00","01"));
		aidList.add(new AIDParameters("A000000524","1010","0064","3031","00","01"));
		aidList.add(new AIDParameters("A000000152","3010","0001","3031","00","01"));
		aidList.add(new AIDParameters("A000000065","1010","0200","3031","00","01"));	
		
	}
   /**
    * Replaces publicKeyList with 31 fixed entries in four-argument form, the same shape
    * injectKeysList reads in groups of four. A new list is created on every call, so repeated
    * loads never add duplicates to an old list.
    */
   private void initializePublicKeysList(){

		publicKeyList = new ArrayList<CAPublicKey>();
		
		publicKeyList.add(new CAPublicKey(
							"A000000003",
							"07",
							"A89F25A56FA6DA258C8CA8B40427D927B4A1EB4D7EA326BBB12F97DED70AE5E4480FC9C5E8A972177110A1CC318D06D2F8F5C4844AC5FA79A4DC470BB11ED635699C17081B90F1B984F12E92C1C529276D8AF8EC7F28492097D8CD5BECEA16FE4088F6CFAB4A1B42328A1B996F9278B0B7E3311CA5EF856C2F888474B83612A82E4E00D0CD4069A6783140433D50725F",
							"03"));
		
		publicKeyList.add(new CAPublicKey(
				"A000000003",
				"08",				
				"D9FD6ED75D51D0E30664BD157023EAA1FFA871E4DA65672B863D255E81E137A51DE4F72BCC9E44ACE12127F87E263D3AF9DD9CF35CA4A7B01E907000BA85D24954C2FCA3074825DDD4C0C8F186CB020F683E02F2DEAD3969133F06F7845166ACEB57CA0FC2603445469811D293BFEFBAFAB57631B3DD91E796BF850A25012F1AE38F05AA5C4D6D03B1DC2E568612785938BBC9B3CD3A910C1DA55A5A9218ACE0F7A21287752682F15832A678D6E1ED0B",
				"03"));
		
		publicKeyList.add(new CAPublicKey(
				"A000000003",
				"09",				
				"9D912248DE0A4E39C1A7DDE3F6D2588992C1A4095AFBD1824D1BA74847F2BC4926D2EFD904B4B54954CD189A54C5D1179654F8F9B0D2AB5F0357EB642FEDA95D3912C6576945FAB897E7062CAA44A4AA06B8FE6E3DBA18AF6AE3738E30429EE9BE03427C9D64F695FA8CAB4BFE376853EA34AD1D76BFCAD15908C077FFE6DC5521ECEF5D278A96E26F57359FFAEDA19434B937F1AD999DC5C41EB11935B44C18100E857F431A4A5A6BB65114F174C2D7B59FDF237D6BB1DD0916E644D709DED56481477C75D95CDD68254615F7740EC07F330AC5D67BCD75BF23D28A140826C026DBDE971A37CD3EF9B8DF644AC385010501EFC6509D7A41",
				"03"));
		
		publicKeyList.add(new CAPublicKey(
				"A000000004",
				"04",				
				"A6DA428387A502D7DDFB7A74D3F412BE762627197B25435B7A81716A700157DDD06F7CC99D6CA28C2470527E2C03616B9C59217357C2674F583B3BA5C7DCF2838692D023E3562420B4615C439CA97C44DC9A249CFCE7B3BFB22F68228C3AF13329AA4A613CF8DD853502373D62E49AB256D2BC17120E54AEDCED6D96A4287ACC5C04677D4A5A320DB8BEE2F775E5FEC5",
				"03"));
		
	 publicKeyList.add(new CAPublicKey(
							"A000000004",
							"05",							
							"B8048ABC30C90D976336543E3FD7091C8FE4800DF820ED55E7E94813ED00555B573FECA3D84AF6131A651D66CFF4284FB13B635EDD0EE40176D8BF04B7FD1C7BACF9AC7327DFAA8AA72D10DB3B8E70B2DDD811CB4196525EA386ACC33C0D9D4575916469C4E4F53E8E1C912CC618CB22DDE7C3568E90022E6BBA770202E4522A2DD623D180E215BD1D1507FE3DC90CA310D27B3EFCCD8F83DE3052CAD1E48938C68D095AAC91B5F37E28BB49EC7ED597",
							"03"));

	 publicKeyList.add(new CAPublicKey(
				"A000000004",
				"06",			
				"CB26FC830B43785B2BCE37C81ED334622F9622F4C89AAE641046B2353433883F307FB7C974162DA72F7A4EC75D9D657336865B8D3023D3D645667625C9A07A6B7A137CF0C64198AE38FC238006FB2603F41F4F3BB9DA1347270F2F5D8C606E420958C5F7D50A71DE30142F70DE468889B5E3A08695B938A50FC980393A9CBCE44AD2D64F630BB33AD3F5F5FD495D31F37818C1D94071342E07F1BEC2194F6035BA5DED3936500EB82DFDA6E8AFB655B1EF3D0D7EBF86B66DD9F29F6B1D324FE8B26CE38AB2013DD13F611E7A594D675C4432350EA244CC34F3873CBA06592987A1D7E852ADC22EF5A2EE28132031E48F74037E3B34AB747F",
				"03"));
		
		publicKeyList.add(new CAPublicKey(
				"A000000025",
				"0E",			
				"AA94A8C6DAD24F9BA56A27C09B01020819568B81A026BE9FD0A3416CA9A71166ED5084ED91CED47DD457DB7E6CBCD53E560BC5DF48ABC380993B6D549F5196CFA77DFB20A0296188E969A2772E8C4141665F8BB2516BA2C7B5FC91F8DA04E8D512EB0F6411516FB86FC021CE7E969DA94D33937909A53A57F907C40C22009DA7532CB3BE509AE173B39AD6A01BA5BB85",
				"03"));
		
		publicKeyList.add(new CAPublicKey(
				"A000000025",
				"0F",					
				"C8D5AC27A5E1FB89978C7C6479AF993AB3800EB243996FBB2AE26B67B23AC482C4B746005A51AFA7D2D83E894F591A2357B30F85B85627FF15DA12290F70F05766552BA11AD34B7109FA49DE29DCB0109670875A17EA95549E92347B948AA1F045756DE56B707E3863E59A6CBE99C1272EF65FB66CBB4CFF070F36029DD76218B21242645B51CA752AF37E70BE1A84FF31079DC0048E928883EC4FADD497A719385C2BBBEBC5A66AA5E5655D18034EC5",
				"03"));
		
		publicKeyList.add(new CAPublicKey(
				"A000000025",
				"10",						
				"CF98DFEDB3D3727965EE7797723355E0751C81D2D3DF4D18EBAB9FB9D49F38C8C4A826B99DC9DEA3F01043D4BF22AC3550E2962A59639B1332156422F788B9C16D40135EFD1BA94147750575E636B6EBC618734C91C1D1BF3EDC2A46A43901668E0FFC136774080E888044F6A1E65DC9AAA8928DACBEB0DB55EA3514686C6A732CEF55EE27CF877F110652694A0E3484C855D882AE191674E25C296205BBB599455176FDD7BBC549F27BA5FE35336F7E29E68D783973199436633C67EE5A680F05160ED12D1665EC83D1997F10FD05BBDBF9433E8F797AEE3E9F02A34228ACE927ABE62B8B9281AD08D3DF5C7379685045D7BA5FCDE58637",
				"03"));
		
		publicKeyList.add(new CAPublicKey(
				  "A000000025",
				  "03",						
				  "B0C2C6E2A6386933CD17C239496BF48C57E389164F2A96BFF133439AE8A77B20498BD4DC6959AB0C2D05D0723AF3668901937B674E5A2FA92DDD5E78EA9D75D79620173CC269B35F463B3D4AAFF2794F92E6C7A3FB95325D8AB95960C3066BE548087BCB6CE12688144A8B4A66228AE4659C634C99E36011584C095082A3A3E3",
				  "03"));
		
		publicKeyList.add(new CAPublicKey(
				 "A000000025",
				 "02",						
				 "AF4B8D230FDFCB1538E975795A1DB40C396A5359FAA31AE095CB522A5C82E7FFFB252860EC2833EC3D4A665F133DD934EE1148D81E2B7E03F92995DDF7EB7C90A75AB98E69C92EC91A533B21E1C4918B43AFED5780DE13A32BBD37EBC384FA3DD1A453E327C56024DACAEA74AA052C4D",
				 "03"));
				
		publicKeyList.add(new CAPublicKey(
				 "A000000025",
				 "04",						
				 "D0F543F03F2517133EF2BA4A1104486758630DCFE3A883C77B4E4844E39A9BD6360D23E6644E1E071F196DDF2E4A68B4A3D93D14268D7240F6A14F0D714C17827D279D192E88931AF7300727AE9DA80A3F0E366AEBA61778171737989E1EE309",
				 "03"));
				
		publicKeyList.add(new CAPublicKey(
				 "A000000025",
				 "65",						
				 "E53EB41F839DDFB474F272CD0CBE373D5468EB3F50F39C95BDF4D39FA82B98DABC9476B6EA350C0DCE1CD92075D8C44D1E57283190F96B3537D9E632C461815EBD2BAF36891DF6BFB1D30FA0B752C43DCA0257D35DFF4CCFC98F84198D5152EC61D7B5F74BD09383BD0E2AA42298FFB02F0D79ADB70D72243EE537F75536A8A8DF962582E9E6812F3A0BE02A4365400D",
				 "03"));
		
        publicKeyList.add(new CAPublicKey(
			    "A000000524",
			    "01",						
			    "ED2CBDC0E377CFE24640B819AAA606EF9B177F50A4C55917A53266CFB90DCA7C39D0C429207BFC29786945F912D59AA67508C62FA5B19E187D9FAEFB718084E14E7ADDBCC69211D4418CDE26FD10FCE8BFFFC46877768FED780615E74AA162EC823CF548FFEE5B263A9FE56FF42DE215A7112F9A1878DF81178AD1D69F0D47F5",
			    "03"));
        
        publicKeyList.add(new CAPublicKey(
			    "A000000524",
			    "02",						
			    "B628CAB46EC37E24B0EFE78FD651BADC2545958B4D088FE8DA8CF7F04CF1916EF894386376608814C2F6F1662D964D0F7CA34C29E2FFEBF4AB4AB8E35BACCCF6D653EBB06AA1FCA3A877A6644B54894B9E1FAFBA7206F40BB4AF2EE7F9964F8259CE8A82DB00460B5820FA4CDF0D213E3710F5CA40838D57FC956B134760A0B1",
			    "03"));

        publicKeyList.add(new CAPublicKey(
		         "A000000524",
		         "03",						
		         "E703A908FFAE3730F82E550869A294C1FF1DA25F2B53D2C8BB18F770DAD505135D03D5EC8EE3926550051C3D4857F6FEDB882C2889E0B25F389F78741F2931A92D45D3A47E62810D3253653AB0AB3570C35DFD08D3167B6DB42ED28F765186F4287CDAF9D9BAD20BCE2C4ECFECDD218E50F1FCC718878882F3934A6FEB502CFCAD615A2B2E279A0868DDA9489DFA9CD9",
		         "03"));
        
        publicKeyList.add(new CAPublicKey(
		         "A000000524",
		         "04",						
		         "AC0019624FC0A72270C6885CC0B3C9140C351FCFE6F8145881A27750393453D3265F69E7658132D8D253EDF8991E2BA32B782D39ADE1FF1FC8F211F5DF51A0007C761AD9882587BD6A36AECD3ABBF944307AC97A2D905FAB489C3E1CCD76DE9EB93ECFAB2BB84F34E770119E356DC6372D8685DA8EB92FCAC7B53C0167100E4CDFB9830D1C45E787E44C9F6A42EC131A6A4CD66BBE4F93CA91FDF157C7B22FC7221A6348F0EDA6151302A80EF77D6CA5",
		         "03"));
        
        publicKeyList.add(new CAPublicKey(
	             "A000000524",
	             "05",					
	             "C04E80180369898AAEF6EE7741EDED25239D765301614B5B41A008CA3009358D626D828BC5F1B1E04A2DC1367101266905D262003BE747FD231C9B0011F2F2B21BA8E4C0F4CA5E93ED9DBB2E92ABC450576A4EB59AD00DCA59C8BF3230E4B19D43452871C6215D837663310DF43CAEA1B9B08C1F500AF1B550F62E18D70EEE9E9475321BCD1799AB193E0BC849DACE892A0E6A1F42FE0786DB30345AE1A0E7E4C4B71640E03BFD2832C491A7D83F3B4EF4D388CDDBB748C2FD1D9D4A9BF52FC856CBA088D4B274846002C23CDA722C5CFF3B1F8218A1843B0426474BDC92F2F5E31FBF321CC17480AD069DF55381F2E601D5CBA7B871253F",
	             "03"));
        
        publicKeyList.add(new CAPublicKey(
	            "A000000524",
	            "6B",						
	            "C9DFDB625ADA4B5E86049F85A0237627B59524F52BD499B4C5482C1EE012D61A1446E9383CC0B7EE2922D323A5ECDA12941EA8177CFA512DA6B5B7663A89B793B10D314CBB776EB96D0B1734EDE7E1591713915E9991B7B4E8A017A6901279AEBDD6136C9FE7E0C6CBF94C77FA606B629D00B1F890473905EB4DAD1AD93B29C2C1829A82F880B08986B9387611EE409D0103",
	            "03"));
        
        publicKeyList.add(new CAPublicKey(
			     "A000000065",
			     "10",							
			     "99B63464EE0B4957E4FD23BF923D12B61469B8FFF8814346B2ED6A780F8988EA9CF0433BC1E655F05EFA66D0C98098F25B659D7A25B8478A36E489760D071F54CDF7416948ED733D816349DA2AADDA227EE45936203CBF628CD033AABA5E5A6E4AE37FBACB4611B4113ED427529C636F6C3304F8ABDD6D9AD660516AE87F7F2DDF1D2FA44C164727E56BBC9BA23C0285",
			     "03"));

        publicKeyList.add(new CAPublicKey(
			     "A000000065",
			     "12",							
			     "ADF05CD4C5B490B087C3467B0F3043750438848461288BFEFD6198DD576DC3AD7A7CFA07DBA128C247A8EAB30DC3A30B02FCD7F1C8167965463626FEFF8AB1AA61A4B9AEF09EE12B009842A1ABA01ADB4A2B170668781EC92B60F605FD12B2B2A6F1FE734BE510F60DC5D189E401451B62B4E06851EC20EBFF4522AACC2E9CDC89BC5D8CDE5D633CFD77220FF6BBD4A9B441473CC3C6FEFC8D13E57C3DE97E1269FA19F655215B23563ED1D1860D8681",
			     "03"));

        publicKeyList.add(new CAPublicKey(
			     "A000000065",
			     "14",							
			     "AEED55B9EE00E1ECEB045F61D2DA9A66AB637B43FB5CDBDB22A2FBB25BE061E937E38244EE5132F530144A3F268907D8FD648863F5A96FED7E42089E93457ADC0E1BC89C58A0DB72675FBC47FEE9FF33C16ADE6D341936B06B6A6F5EF6F66A4EDD981DF75DA8399C3053F430ECA342437C23AF423A211AC9F58EAF09B0F837DE9D86C7109DB1646561AA5AF0289AF5514AC64BC2D9D36A179BB8A7971E2BFA03A9E4B847FD3D63524D43A0E8003547B94A8A75E519DF3177D0A60BC0B4BAB1EA59A2CBB4D2D62354E926E9C7D3BE4181E81BA60F8285A896D17DA8C3242481B6C405769A39D547C74ED9FF95A70A796046B5EFF36682DC29",
			     "03"));
        
        publicKeyList.add(new CAPublicKey(
			     "A000000065",
			     "09",							
			     "B72A8FEF5B27F2B550398FDCC256F714BAD497FF56094B7408328CB626AA6F0E6A9DF8388EB9887BC930170BCC1213E90FC070D52C8DCD0FF9E10FAD36801FE93FC998A721705091F18BC7C98241CADC15A2B9DA7FB963142C0AB640D5D0135E77EBAE95AF1B4FEFADCF9C012366BDDA0455C1564A68810D7127676D493890BD",
			     "03"));
        
        publicKeyList.add(new CAPublicKey(
			    "A000000152",
			    "01",							
			    "8D1727AB9DC852453193EA0810B110F2A3FD304BE258338AC2650FA2A040FA10301EA53DF18FD9F40F55C44FE0EE7C7223BC649B8F9328925707776CB86F3AC37D1B22300D0083B49350E09ABB4B62A96363B01E4180E158EADDD6878E85A6C9D56509BF68F0400AFFBC441DDCCDAF9163C4AACEB2C3E1EC13699D23CDA9D3AD",
			    "03"));
        
        publicKeyList.add(new CAPublicKey(
			    "A000000152",
			    "03",			
			    "BF321241BDBF3585FFF2ACB89772EBD18F2C872159EAA4BC179FB03A1B850A1A758FA2C6849F48D4C4FF47E02A575FC13E8EB77AC37135030C5600369B5567D3A7AAF02015115E987E6BE566B4B4CC03A4E2B16CD9051667C2CD0EEF4D76D27A6F745E8BBEB45498ED8C30E2616DB4DBDA4BAF8D71990CDC22A8A387ACB21DD88E2CC27962B31FBD786BBB55F9E0B041",
			    "03"));
        
        publicKeyList.add(new CAPublicKey(
			    "A000000152",
			    "04",						
			    "8EEEC0D6D3857FD558285E49B623B109E6774E06E9476FE1B2FB273685B5A235E955810ADDB5CDCC2CB6E1A97A07089D7FDE0A548BDC622145CA2DE3C73D6B14F284B3DC1FA056FC0FB2818BCD7C852F0C97963169F01483CE1A63F0BF899D412AB67C5BBDC8B4F6FB9ABB57E95125363DBD8F5EBAA9B74ADB93202050341833DEE8E38D28BD175C83A6EA720C262682BEABEA8E955FE67BD9C2EFF7CB9A9F45DD5BDA4A1EEFB148BC44FFF68D9329FD",
			    "03"));
        
        publicKeyList.add(new CAPublicKey(
			     "A000000152",
			     "05",	    					
			     "E1200E9F4428EB71A526D6BB44C957F18F27B20BACE978061CCEF23532DBEBFAF654A149701C14E6A2A7C2ECAC4C92135BE3E9258331DDB0967C3D1D375B996F25B77811CCCC06A153B4CE6990A51A0258EA8437EDBEB701CB1F335993E3F48458BC1194BAD29BF683D5F3ECB984E31B7B9D2F6D947B39DEDE0279EE45B47F2F3D4EEEF93F9261F8F5A571AFBFB569C150370A78F6683D687CB677777B2E7ABEFCFC8F5F93501736997E8310EE0FD87AFAC5DA772BA277F88B44459FCA563555017CD0D66771437F8B6608AA1A665F88D846403E4C41AFEEDB9729C2B2511CFE228B50C1B152B2A60BBF61D8913E086210023A3AA499E423",
			     "03"));
        
        publicKeyList.add(new CAPublicKey(
			     "A000000152",
			     "5A",	    						
			     "EDD8252468A705614B4D07DE3211B30031AEDB6D33A4315F2CFF7C97DB918993C2DC02E79E2FF8A2683D5BBD0F614BC9AB360A448283EF8B9CF6731D71D6BE939B7C5D0B0452D660CF24C21C47CAC8E26948C8EED8E3D00C016828D642816E658DC2CFC61E7E7D7740633BEFE34107C1FB55DEA7FAAEA2B25E85BED948893D07",
			     "03"));
        
        publicKeyList.add(new CAPublicKey(
			     "A000000152",
			     "5B",	    					
			     "D3F45D065D4D900F68B2129AFA38F549AB9AE4619E5545814E468F382049A0B9776620DA60D62537F0705A2C926DBEAD4CA7CB43F0F0DD809584E9F7EFBDA3778747BC9E25C5606526FAB5E491646D4DD28278691C25956C8FED5E452F2442E25EDC6B0C1AA4B2E9EC4AD9B25A1B836295B823EDDC5EB6E1E0A3F41B28DB8C3B7E3E9B5979CD7E079EF024095A1D19DD",
			     "03"));
        
        publicKeyList.add(new CAPublicKey(
			     "A000000152",
			     "5C",	    						
			     "833F275FCF5CA4CB6F1BF880E54DCFEB721A316692CAFEB28B698CAECAFA2B2D2AD8517B1EFB59DDEFC39F9C3B33DDEE40E7A63C03E90A4DD261BC0F28B42EA6E7A1F307178E2D63FA1649155C3A5F926B4C7D7C258BCA98EF90C7F4117C205E8E32C45D10E3D494059D2F2933891B979CE4A831B301B0550CDAE9B67064B31D8B481B85A5B046BE8FFA7BDB58DC0D7032525297F26FF619AF7F15BCEC0C92BCDCBC4FB207D115AA65CD04C1CF982191",
			     "03"));
        
        publicKeyList.add(new CAPublicKey(
			     "A000000152",
			     "5D",	    						
			     "AD938EA9888E5155F8CD272749172B3A8C504C17460EFA0BED7CBC5FD32C4A80FD810312281B5A35562800CDC325358A9639C501A537B7AE43DF263E6D232B811ACDB6DDE979D55D6C911173483993A423A0A5B1E1A70237885A241B8EEBB5571E2D32B41F9CC5514DF83F0D69270E109AF1422F985A52CCE04F3DF269B795155A68AD2D6B660DDCD759F0A5DA7B64104D22C2771ECE7A5FFD40C774E441379D1132FAF04CDF55B9504C6DCE9F61776D81C7C45F19B9EFB3749AC7D486A5AD2E781FA9D082FB2677665B99FA5F1553135A1FD2A2A9FBF625CA84A7D736521431178F13100A2516F9A43CE095B032B886C7A6AB126E203BE7",
			     "03"));
    
}
	@Override
	public void readCard(String amount) 
	{
		
		
		// Stores the amount as received, before the division below.
		mAmount = amount;
			
		System.out.println("amount :"+amount);
		if(jioPaypad!=null)
		{
			
		if ((amount!=null) && (!("").equals(amount))) {
        
        // Float.parseFloat throws NumberFormatException on non-numeric text. With "5000" the steps
        // give 50.0, whose string form "50.0" is what the pad receives; "12345" gives "123.45".
        Float amt = Float.parseFloat(amount);
        amt = amt/100;
        amount = amt.toString();
        wrapper.setDongleActivation(true);
		GenericDataRequest genericData = new GenericDataRequest();
		System.out.println("readCard dongle id ===>"+wrapper.dongleID);
		// With no known dongle ID, a device-info request goes out first and this thread sleeps one
		// second before the read request. The serial number itself still arrives asynchronously
		// through the handler.
		if (null == wrapper.dongleID || ("").equals(wrapper.dongleID)) {
			System.out.println("readCard inside dongle id block");
			jioPaypad.procesRequest(RequestType.GET_DEVICEINFO, null);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		genericData.setTimeOut("60");
		
		genericData.setAmount(amount);
		jioPaypad.procesRequest(RequestType.READ_ALL, genericData);

	}
		}
		else
		{
			// With no SDK handle, a fresh instance is taken and the same handler re-registered.
			// This path skips the dongle-ID check and goes straight to the read.
			jioPaypad = RalnoRo.getInstance(wrapperContext);
			jioPaypad.initialize(responseHandler);
			if ((amount!=null) && (!("").equals(amount))) {
				
		        Float amt = Float.parseFloat(amount);
		        amt = amt/100;
		        amount = amt.toString();
		        wrapper.setDongleActivation(true);
				GenericDataRequest genericData = new GenericDataRequest();
				
				genericData.setTimeOut("60");
				genericData.setAmount(amount);
				jioPaypad.procesRequest(RequestType.READ_ALL, genericData);

	}
		}

	}
	
	

	@Override
	public void fallback(String value) {
		
	}

	@Override
	public void confirmTransaction(String responseCode, String authCode,
			String issuerData) {
		System.out.println("Sample issuer data response code "+ responseCode);
		System.out.println("Sample issuer data auth code "+ authCode);
		System.out.println("Sample issuer issuerdata "+ issuerData);
		// Any field with no matching part keeps the literal text "null" and is still sent to the
		// pad.
		String issuerAuthenticationData = "null";
		String authorizationResponseCode = "null";
		String issuerScript71 = "null";  //send
		String issuerScript72 = "null"; //send
		
		if(issuerData!=null && !(issuerData.equals("null"))){
			// String.split drops trailing empty parts, so "ANNBNN" gives two parts, not three.
			// Part counts other than 2, 3 or 4 leave all four fields as "null", but the request is
			// still sent.
			switch (issuerData.split("NN").length) {
			
			case 4:
				 issuerAuthenticationData = issuerData.split("NN")[0];
				 authorizationResponseCode = issuerData.split("NN")[1];
		         issuerScript71 = issuerData.split("NN")[2];
		         issuerScript72 = issuerData.split("NN")[3];
		         System.out.println("reached issuer script2........................");   
		         System.out.println("reached issuer script2........................" + issuerScript72);    
				break;
			case 3:
				 issuerAuthenticationData = issuerData.split("NN")[0];
				 authorizationResponseCode = issuerData.split("NN")[1];
				// With three parts, the third goes to one script slot based on its first two
				// characters. For "XNNYNN71AB" the parts are X, Y and 71AB, so 71AB becomes
				// issuerScript71. A third part starting with anything else fills neither slot.
				if (issuerData.split("NN")[2].substring(0, 2).equals("71"))
				{
		         issuerScript71 = issuerData.split("NN")[2];
				}
				else if (issuerData.split("NN")[2].substring(0, 2).equals("72"))
		         issuerScript72 = issuerData.split("NN")[2];
				System.out.println("reached issuer script1........................");   
		         System.out.println("issuer script1 is........................"+ issuerScript71);    
				break;
			case 2:
				 issuerAuthenticationData = issuerData.split("NN")[0];
				 authorizationResponseCode = issuerData.split("NN")[1];
				
				break;

			}
			
			
			
			EMVIssuerScript emvWriteReq = new EMVIssuerScript();
			emvWriteReq.setIssuerScript71(issuerScript71);
			emvWriteReq.setIssuerScript72(issuerScript72);
			emvWriteReq.setIssuerAuthenticationData(issuerAuthenticationData);
			emvWriteReq.setAuthorizationResponseCode(authorizationResponseCode);
			emvWriteReq.setAuthorizationCode(authCode);
			jioPaypad.procesRequest(RequestType.EMV_ISSUERSCRIPT, emvWriteReq);
		}
		else
		{
			StopTransaction stopcom = new StopTransaction();
			// The stop request carries the code "11" and produces no issuer-script reply, so
			// completeConfirm is not called on this path.
			stopcom.setStopTransaction("11");
			jioPaypad.procesRequest(RequestType.EMV_STOP_TRANSACTION, stopcom);
		}
	}

	@Override
	public String returnStatus(String value) {
		return null;
	}

	@Override
	public void dongleWakeUp() {
		
	}

	@Override
	public void destroy() {
		// Nothing is stopped when intent is null, as before startDevice or after a disconnect.
		if (this.intent != null)
		wrapperContext.stopService(this.intent);		
		
	}

	@Override
	public void stopTransaction() {
		
	}

	@Override
	public void emvApplication(int value) {
		
	}

	@Override
	public void pinPrompt(String selectedOption) 
	{
		if(selectedOption.equals("")){
			wrapper.toaster("Input Invalid");
			return;
		}
		
		if((jioPaypad!=null))
		{
		
			if (last4==null||last4.equals("")) 
			return;
		
		PinRequest pinRequest = new PinRequest();
		pinRequest.setLast4DegitPan(last4);
		pinRequest.setPinFormart("0");
		jioPaypad.procesRequest(RequestType.PIN_CAPTURE, pinRequest);
			 
		}
	}
	
	/**
	 * Receives every pad reply and re-posts it to the wrapper's UI thread, so all wrapper
	 * callbacks and field writes below happen there. Success replies are dispatched on the request
	 * type they answer. Failure replies are mapped from the pad's failure code to a toast and an
	 * error code.
	 */
	class DeviceResponseHandler implements IPaypadListener {	
	@Override
	public void processResponse(final PayPadResponse responseObj){
		wrapper.runOnUiThread(new Runnable() {
			@Override
			public void run (){
				if(responseObj.getCategory().equalsIgnoreCase(KpcProtocol.OutputType.SUCCESS_RESPONSE.toString())){
					if (responseObj.getRequestType() == RequestType.MSR_CAPTURE){
						MsrResponse msrResponse=(MsrResponse) responseObj.getResponseObj();
						Log.i("JP","KSN :"+"\n"+msrResponse.getKsn() + "\n MASK PAN"+ msrResponse.getMaskedPanData());
						// Takes the last four characters of the masked PAN, e.g.
						// "************1234" gives "1234", for later use by pinPrompt.
						last4 = msrResponse.getMaskedPanData().substring(msrResponse.getMaskedPanData().length()-4, msrResponse.getMaskedPanData().length());
						wrapper.setTrack2(msrResponse.getTrack2());
						wrapper.setTrackksn(msrResponse.getKsn());
						wrapper.setDongleName(Dongle.RI);
						// Each read branch tags its data with its own entry-mode string: "021" for
						// swiped and fallback reads, "091" for nfc and "051" for icc.
						wrapper.setPosEntryMode("021");
						wrapper.completeCardRead(wrapper);
					}else if(responseObj.getRequestType() == RequestType.INIT){
						InitializeResponse initResponse = (InitializeResponse)responseObj.getResponseObj(); 
						Log.i("JP","PosId: "+(initResponse.getPosId()+" Device Name: "+initResponse.getDeviceName()));
						// The INIT reply updates only the wrapper's dongleID, not dongleSN, so
						// getDongleID's cached path does not see this value.
						wrapper.dongleID =initResponse.getPosId();
					}else if(responseObj.getRequestType() == RequestType.GET_DEVICEINFO){
						DeviceInfoResponse deviceInfoResponse =(DeviceInfoResponse)responseObj.getResponseObj();
						Log.i("JP","Serial Number: "+deviceInfoResponse.getSerialNum());
						
						// This reply both caches the serial number and reports it through
						// returnDongleID. It is also the final step of the EMV parameter chain.
						wrapper.dongleID =deviceInfoResponse.getSerialNum();
						dongleSN =wrapper.dongleID;
						wrapper.returnDongleID(dongleSN);
					}				
					else if (responseObj.getRequestType() == RequestType.PIN_CAPTURE){
						PinResponse pinResponse =(PinResponse)responseObj.getResponseObj();
						Log.i("PayPad","Pin KSN :"+pinResponse.getPinKsn());
						wrapper.setPin(pinResponse.getPinBlock());
						wrapper.setPinksn(pinResponse.getPinKsn());						
						wrapper.returnPin(wrapper);
					}	
					else if(responseObj.getRequestType() == RequestType.EMV_ISSUERSCRIPT){
						EMVIssuerScriptResult pinResponse =(EMVIssuerScriptResult) responseObj.getResponseObj();
						Log.i("IssuerScript","Reponse from Device Data :"+pinResponse.getIssuerScriptResponse());
						// Only an issuer-script reply equal to "40", ignoring case, is reported as
						// success; any other value sets the status false before completeConfirm.
						if(pinResponse.getIssuerScriptResponse().equalsIgnoreCase("40") ){
							wrapper.setStatus(true);
						}
						else
						{
							wrapper.setStatus(false);
						}
						wrapper.completeConfirm(wrapper);
						
						

					}
					else if(responseObj.getRequestType() == RequestType.READ_ALL){												
						GenericDataResponse genericRes= (GenericDataResponse)responseObj.getResponseObj();						
						// Every READ_ALL reply refreshes the cached serial number before the card
						// type is checked, so even an unrecognised type updates dongleSN.
						wrapper.dongleID =genericRes.getSerialNumber();	
						dongleSN =wrapper.dongleID ;
						Log.i("getType",genericRes.getType());
						if("msr".equalsIgnoreCase(genericRes.getType())){							
							last4 = genericRes.getMsrPan().substring(genericRes.getMsrPan().length()-4, genericRes.getMsrPan().length());
							wrapper.setTrack2(genericRes.getMsrTrackData());
							wrapper.setTrackksn(genericRes.getMsrKsn());
							wrapper.setDongleName(Dongle.RI);
							wrapper.setPosEntryMode("021");
							wrapper.completeCardRead(wrapper);
						}else if ("nfc".equalsIgnoreCase(genericRes.getType())) {
							last4 = genericRes.getNfcPan().substring(genericRes.getNfcPan().length()-4, genericRes.getNfcPan().length());								
							wrapper.setPan(genericRes.getNfcPan());
							wrapper.setTrack2(genericRes.getNfcData());
							wrapper.setTrackksn(genericRes.getNfcKsn());
							wrapper.setDongleName(Dongle.RI);
							wrapper.setPosEntryMode("091");
							System.out.println("KSN ===>"+genericRes.getNfcKsn());
							wrapper.completeCardRead(wrapper);
						}else if ("icc".equalsIgnoreCase (genericRes.getType())) {	
							
							// Builds a flat string of tag|value pairs separated by ", ". A missing
							// value is concatenated as the text "null", which the replaceAll
							// further down reduces to an empty value.
							StringBuilder strBuild = new StringBuilder();	

							strBuild.append("9F26|"+genericRes.getKeyTagValue().get(Utilitis.ApplicationCryptogram)).append(", 9F36|"+genericRes.getKeyTagValue().get(Utilitis.ApplicationTransactionCounter))
						.append( ", 9F27|"+genericRes.getKeyTagValue().get(Utilitis.CryptogramInformationData))
						.append( ", 9F37|"+genericRes.getKeyTagValue().get(Utilitis.UnpredictableNumber))
						.append( ", 9F10|"+genericRes.getKeyTagValue().get(Utilitis.IssuerApplicationData))
						.append( ", 0095|"+genericRes.getKeyTagValue().get(Utilitis.TerminalVerificationResults))		
						.append( ", 009A|"+genericRes.getKeyTagValue().get(Utilitis.TransactionDate))		
						.append( ", 009C|"+genericRes.getKeyTagValue().get(Utilitis.TransactionType))
						.append( ", 9F02|"+genericRes.getKeyTagValue().get(Utilitis.AmountAuthorizedNumeric))
						.append( ", 9F03|"+genericRes.getKeyTagValue().get(Utilitis.AmountOtherNumeric))
						.append( ", 5F2A|"+genericRes.getKeyTagValue().get(Utilitis.TransactionCurrencyCode))
						.append( ", 9F1A|"+genericRes.getKeyTagValue().get(Utilitis.TerminalCountryCode))
						.append( ", 0082|"+genericRes.getKeyTagValue().get(Utilitis.ApplicationInterchangeProfile))
						.append( ", 9F34|"+genericRes.getKeyTagValue().get(Utilitis.CardholderVerificationMethodResult))
						.append( ", 9F33|"+genericRes.getKeyTagValue().get(Utilitis.TerminalCapabilities))
						.append(", 9F35|"+genericRes.getKeyTagValue().get(Utilitis.TerminalType))
						.append(", 9F1E|"+genericRes.getKeyTagValue().get(Utilitis.TerminalType))
						.append(", 9F09|"+genericRes.getKeyTagValue().get(Utilitis.TerminalApplicationVersionNumber))
						.append(", 004F|"+genericRes.getKeyTagValue().get(Utilitis.ApplicationIdentifier))
						.append(", 0084|"+genericRes.getKeyTagValue().get(Utilitis.DedicatedFileName));
						
						// The PAN sequence number is included only when present and not "00";
						// otherwise the tag is written with an empty value.
						if(genericRes.getKeyTagValue().get(Utilitis.PANSequenceNumber) != null && 
								!(genericRes.getKeyTagValue().get(Utilitis.PANSequenceNumber)).equals("00"))
							strBuild.append(", 5F34|"+(genericRes.getKeyTagValue().get(Utilitis.PANSequenceNumber)).toString().trim());
						else strBuild.append(", 5F34|");
							
						// The label and the cardholder name are passed through
						// Utilitis.hexToASCII. Any "/" is removed from the raw name value before
						// that conversion.
						if(genericRes.getKeyTagValue().get(Utilitis.ApplicationLabel) != null)
							strBuild.append(", 0050|"+Utilitis.hexToASCII((genericRes.getKeyTagValue().get(Utilitis.ApplicationLabel)).toString().trim()));
						else strBuild.append(", 0050|");
						
						if(genericRes.getKeyTagValue().get(Utilitis.CardHolderName) != null)
							strBuild.append(", 5F20|"+Utilitis.hexToASCII((genericRes.getKeyTagValue().get(Utilitis.CardHolderName)).toString().replace("/", "").trim()));
						else strBuild.append(", 5F20|");
						
						// The KSN and encrypted-track tags are written as a pair: both have values
						// when the KSN exists, both are empty when it does not.
						if(genericRes.getKeyTagValue().get(Utilitis.KSN) != null)
							strBuild.append(", 00C0|"+(genericRes.getKeyTagValue().get(Utilitis.KSN)).toString().trim())
							.append(", 00C2|"+genericRes.getKeyTagValue().get(Utilitis.EncryptedTrack));
						else strBuild.append(", 00C0|, 00C2|");
							
						// Both online-PIN tags get values only when the PIN block is present and
						// non-empty. Otherwise 00C1 is empty and 00C7 gets the literal text null.
						if(genericRes.getKeyTagValue().get(Utilitis.OnlinePINBlock) != null &&
								!((genericRes.getKeyTagValue().get(Utilitis.OnlinePINBlock)).toString().equals("")))
							strBuild.append(", 00C1|" + genericRes.getKeyTagValue().get(Utilitis.OnlinePINSMID))
							.append(", 00C7|" + genericRes.getKeyTagValue().get(Utilitis.OnlinePINBlock));							
						else strBuild.append(", 00C1|, 00C7|" + null);
							
							System.out.println("emv data prepared");
							
							System.out.println("emv data length "+strBuild.length());
												
							// Turns any "null," left by missing values into ",", e.g. "9F03|null,
							// 5F2A|X" becomes "9F03|, 5F2A|X".
							wrapper.setTlv(strBuild.toString().replaceAll("null,",","));
							wrapper.setPosEntryMode("051");
							wrapper.setDongleName(Dongle.RI);
							wrapper.completeCardRead(wrapper);
							wrapper.toaster("Card Read Successfully");
						}
						else if ("fallback".equalsIgnoreCase (genericRes.getType())) {
							// The wrapper's fallback hook is called both before and after the
							// swiped data is stored and completeCardRead runs. Entry mode "021" is
							// shared with the msr branch.
							wrapper.fallback();
							last4 = genericRes.getMsrPan().substring(genericRes.getMsrPan().length()-4, genericRes.getMsrPan().length());
							wrapper.setTrack2(genericRes.getMsrTrackData());
							wrapper.setTrackksn(genericRes.getMsrKsn());
							wrapper.setDongleName(Dongle.RI);
							wrapper.setPosEntryMode("021");
							wrapper.completeCardRead(wrapper);
							wrapper.fallback();
						}
						
												
					}else if(responseObj.getRequestType() == RequestType.MSR_CANCEL 
							|| responseObj.getRequestType() == RequestType.NFC_CANCEL
							|| responseObj.getRequestType() == RequestType.FPR_CANCEL
							|| responseObj.getRequestType() == RequestType.CANCEL_ALL){
						// Cancel replies are only logged; no wrapper callback is made.
						CancelResponse cancelResp = (CancelResponse)responseObj.getResponseObj();					
						Log.i("PayPad","Cancel data :"+cancelResp.getData());						
						
					}else if(responseObj.getRequestType() == RequestType.CLEAR_AIDLIST ) {						
						// Steps of the EMV parameter chain: clearing the AID list then clears the
						// keys, clearing the keys then loads the AID list, loading the AIDs then
						// loads the keys, and loading the keys then requests device info. A
						// failing step arrives as a FAILURE_RESPONSE instead, so no later step is
						// sent.
						System.out.println("AID List cleared successfully");		
							clearPublicKey();													
					}else if(responseObj.getRequestType() == RequestType.CLEAR_PUBLICKEYS) {						
						System.out.println("Public key cleared successfully");		
						submitAIDList();						
					}else if(responseObj.getRequestType() == RequestType.LOAD_AIDLIST) {						
						System.out.println("AID List loaded successfully");		
						submitPublicKey();						
					}else if(responseObj.getRequestType() == RequestType.LOAD_PUBLICKEYS) {						
						System.out.println("public List loaded successfully");		
						wrapper.toaster("Public Keys Were Loaded Successfully");
						// Asking for device info after the keys load refreshes dongleSN and
						// reports it through returnDongleID.
						jioPaypad.procesRequest(RequestType.GET_DEVICEINFO, null);
					}	
				}else if (responseObj.getCategory().equalsIgnoreCase(KpcProtocol.OutputType.FAILURE_RESPONSE.toString())){
					// Maps the pad's failure code to a toast and a wrapper error code. Codes 5 and
					// 9 both report "Card Read Failed" with 5107. Any unlisted code goes to the
					// default, which appends the number to the message, e.g. code 3 gives a
					// message ending in "3" with error code "6000".
					FailureResponse failureRes = (FailureResponse)responseObj.getResponseObj();
					Log.i("paypad","fpr response FAILURE_RESPONSE:"+failureRes.getFailureCode());							
					switch (failureRes.getFailureCode()) {
					case 99:							
						wrapper.toaster("Transmission Failure"); 
						wrapper.getError("Transmission Failure", "6009");
						break;
					case 11:
						wrapper.toaster( "Invalid Parameters");
						wrapper.getError("Invalid Parameters", "6011");
						break;
					case 12:
						wrapper.toaster("Invalid Request"); 
						wrapper.getError("Invalid Request", "6012");
						break;
					case 4:
						wrapper.toaster("Device Error"); 
						wrapper.getError("Device Error", "6004");
						break;
					case 6:
						wrapper.toaster("Device Busy");
						wrapper.getError("Device Busy", "6006");
						break;
					case 9:
						wrapper.toaster("Card Read Failed"); 
						wrapper.getError("Card Read Failed", "5107");
						break;
					case 8:
						wrapper.toaster("Transaction Cancelled"); 
						wrapper.getError("Transaction has been cancelled by the Customer. Please initiate it again.", "5112");
						break;
					case 7:
						wrapper.toaster("Timeout"); 
						wrapper.getError("Timeout", "5102");
						break;
					case 5:
						wrapper.toaster("Card Read Failed"); 
						wrapper.getError("Card Read Failed", "5107");
						break;
					case 98:
						wrapper.toaster("Blank Card"); 
						wrapper.getError("Blank Card", "6098");
						break;
					default:	
						wrapper.toaster("Unable to process your request. Please try again later. If issue persists, contact JioMoney Merchant Care."); 
						wrapper.getError("Unable to process your request. Please try again later. If issue persists, contact JioMoney Merchant Care." + Integer.toString(failureRes.getFailureCode()), "6000");
						break;
					}
				}
					
			
			}
		});
			
	}

	@Override
	public void processRequest(IRequest reqObj) {
		
	}

	}
	
	private void clearPublicKey()
	{
		jioPaypad.procesRequest(RequestType.CLEAR_PUBLICKEYS, null);
	}
	
	private void submitAIDList()
	{	
		LoadAIDList loadAidList = new LoadAIDList();
		loadAidList.setList(aidList);
		jioPaypad.procesRequest(RequestType.LOAD_AIDLIST, loadAidList);
	}
	
	private void submitPublicKey()
	{	
		LoadPublicKeys loadPublicKeys = new LoadPublicKeys();
		loadPublicKeys.setList(publicKeyList);
		jioPaypad.procesRequest(RequestType.LOAD_PUBLICKEYS, loadPublicKeys);
		
	}

	@Override
	public void processBleconnection(Boolean connection, String exceptionMsg) {
		System.out.println("bluetooth===" + connection + " & arg1 ===" + exceptionMsg);
		// Mirrors the connection flag first, so a disconnect immediately makes getDongleID query
		// again.
		isInitialized=connection;
		
		try {
			if (connection) {
				Thread.sleep(2000);
				wrapper.returnDongleStatus(connection);
				Thread.sleep(2000);
				System.out.println("isMapping===" + Utilitis.isMapping);
				if (Wrapper.dongleFlag) {
					// Starts the load chain, and the count increment then stops getDongleID's
					// cached branch from starting a second load. Clearing isInitialized makes the
					// following getDongleID take the query path and send GET_DEVICEINFO.
					loadEmvParams();
					dongleIdCount++;
					Utilitis.isMapping = false;
					Thread.sleep(2000);
					isInitialized = false;
					getDongleID();
					
				}
					// This check does not depend on dongleFlag, so one connection can both load
					// parameters and start a read of the wrapper's stored amount.
					if (Wrapper.paymentFlag) {
						System.out.println("Kanha app false");
						readCard(CalculateAmount.finalAmount(Wrapper.getAmount()));

					}

			} else {

				System.out.println("KANHA DISCONNECTED");

				isInitialized = false;
				wrapper.setSelectedDevice(null);
				wrapper.setDongleName(Dongle.NONE);
				wrapper.setSdk(0);

				// With the empty-map flag set, discovery is marked complete. Otherwise both device
				// maps are replaced with new empty ones and discovery is marked incomplete so it
				// can run again; the count is reset in both cases.
				if (Wrapper.isEmptyMapFlag()) {
					DongleDiscovery.discoveryComplete = true;
				} else {
					DongleDiscovery.dongleMap = new HashMap<>();
					DongleDiscovery.bluetoothDeviceMap = new HashMap<>();
					DongleDiscovery.discoveryComplete = false;
				}

				DongleDiscovery.discoveryCount = 0;

				wrapper.returnDongleStatus(false);

				if (intent != null) {
					// stopService matches the service by component, so a new Intent naming
					// BluetoothService stops the running service. Nulling the field afterwards
					// makes a later destroy skip a second stop.
					intent = new Intent(
							this.wrapperContext,
							BluetoothService.class);
					wrapperContext.stopService(intent);
					intent = null;
				}
			}
		} catch (Exception e) {
			// Any exception, including an interrupted sleep, is only printed, and the remaining
			// steps of that branch are skipped.
			e.printStackTrace();
		}

	}

	@Override
	public void pause() {
		
	}

	@Override
	public void resume() {
		
	}

	@Override
	public void injectKeys(String aidKey, String publicKey) {
		injectKeysList(aidKey,publicKey);
		jioPaypad.procesRequest(RequestType.CLEAR_AIDLIST, null);
		wrapper.toaster("Server key Injection happened successfully");
		
	}
	
	private void injectKeysList(String aidKey, String publicKey)
	{
		publicKeyList = new ArrayList<CAPublicKey>();
		aidList = new ArrayList<AIDParameters>();
		
		List<String> publicList=new ArrayList<String>(Arrays.asList(publicKey.split(",")));	
		List<String> aidSet=new ArrayList<String>(Arrays.asList(aidKey.split(",")));
		
		// Public keys are read in groups of four with no bound check on i+3, so publicKey is
		// expected to hold a multiple of four values, e.g. eight values give two keys.
		for(int i =0 ;i<publicList.size();i=i+4){
		publicKeyList.add(new CAPublicKey(publicList.get(i),
										publicList.get(i+1),
										publicList.get(i+2),
										publicList.get(i+3)));	
		}
		
		// Each AID entry is made of six comma separated values
		for(int i =0 ;i+5<aidSet.size();i=i+6){
		// The i+5 bound stops at the last complete group, so 13 values give two entries and the
		// thirteenth is ignored.
		aidList.add(new AIDParameters(aidSet.get(i),
										aidSet.get(i+1),
										aidSet.get(i+2),
										aidSet.get(i+3),
										aidSet.get(i+4),
										aidSet.get(i+5)));
			
		}
									
		
	}

	/**
	 * Plain accessors; no other code in this class reads or writes kanhaAmount.
	 */
	public String getKanhaAmount() {
		return kanhaAmount;
	}

	public void setKanhaAmount(String kanhaAmount) {
		this.kanhaAmount = kanhaAmount;
	}
	
	
}
