package com.midazo.juruscasino

class GlobalVariable {
    val gweb_id = "1"
    val fromWhere = "android"
    // X.509 RSA 2048 public key that encrypts the session line handed to MainActivity
    val pubKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1ZuczHI/ORph/CmwpUR0Mm/TH7RntdmJ2+wQrLqpc+27LKGbUPoO0olS43tEWUsXvU9J2abjmWES8F5b1AVa6+MxsaRw5mLpgyNNnouFSaah8mAsRrSpHiv01R42Ge8h4Pjmd3j+H3bHw5DoCDUWav+8KygVFGEzPzACVuzmOxHKE0vFBVzO0kmUc90Ks+aotzq+24vkzu0TrNnXFAdN2SSrG3hDXow/SCxAJ3NGQvra8+yU1VkDamPefl6RNxPkPCcwvtr3dLlqFivRjkKGAR5oOS0sjX4+SJjUqU+/0W668La3/02+KAmUBfPrU2BZsdRSFktB3lSK3HgubEFBXwIDAQAB"
}
