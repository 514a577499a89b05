package mellevex.dicom;

/** A PbR with a negative main status: the study is an order. */
public class OrderDicomFile extends PbRDicomFile
{
  protected OrderDicomFile(DicomParser parser)
  {
    // Read like any PbR; only this class marks the study as an order.
    super(parser);
  }
}
