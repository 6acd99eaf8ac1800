package nx.em;

/*
 * NxMsgDecode defines the positions of the message parts
 */
public enum NxMsgDecode  {
       /**
        * COMMAND starts at offset 3, which leaves bytes 1-2 for ADDRESS.
        */
       START( 0)   , 
       ADDRESS(1)  ,
       COMMAND(3)  ,
       SUBCOMMAND(4);
   
   private int value;
   
   NxMsgDecode(int type) { 
        this.value = type; 
   }

    public int getPos() {
        return value;
    }
}
