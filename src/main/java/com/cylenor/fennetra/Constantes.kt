/*
 * Holds shared constants: Intent extra keys, request and result codes, processor and payment-form
 * names, SharedPreferences keys, printer and preset status codes, and fixed messages. Only
 * UnidadeDeMedida and Operadora are annotated, and with SOURCE retention only lint checks them.
 * Several numbers repeat across groups, so each value has meaning only where it is used.
 */
package com.cylenor.fennetra

import androidx.annotation.IntDef
import androidx.annotation.StringDef

object Constantes {

    const val BARCODE = 1

    /**
     * Covers the four unit codes declared further down (CENTAVOS 1, REAIS 2, MILILITROS 3, LITROS
     * 4).
     */
    @IntDef(REAIS, LITROS, CENTAVOS, MILILITROS)
    @Retention(AnnotationRetention.SOURCE)
    annotation class UnidadeDeMedida

    /**
     * Comparison results follow the compareTo sign convention: 0 for equal, 1 for greater, -1 for
     * smaller.
     */
    const val VERSAO_IGUAL = 0
    const val VERSAO_MAIOR = 1
    const val VERSAO_MENOR = -1
    /**
     * Extra keys must match exactly on the sending and receiving sides.
     */
    const val EXTRA_ATALHO_PAGAMENTO = "ATALHO_PAGAMENTO"
    /**
     * This text is compared or shown as is, so changing it changes the output.
     */
    const val ESTOQUE_INSUFICIENTE = "Produto com estoque insuficiente."

    //PagSeguro
    const val PRAZO_CREDITO_SWIPE = 2
    const val PRAZO_DEBITO_SWIPE = 3
    const val EXTRA_VALOR_ABASATECIMENTOS = "VALOR_ABASTECIMENTOS"
    /**
     * Here DESCONTO and ACRESCIMO are display strings, whereas CTransacao's constants of the same
     * names are Ints. Which one applies depends on the qualifying object.
     */
    const val DESCONTO = "Desconto"
    const val ACRESCIMO = "Acréscimo"
    const val EXTRA_PRAZO_RESGATE_WEB_ABASTECE = "PRAZO_WEB_ABSATECE"
    const val EXTRA_TIPO_RESGATE_WEB_ABASTECE = "EXTRA_TIPO_RESGATE_WEB_ABASTECE"
    /**
     * Redemption types are the strings "0" and "1", not numbers.
     */
    const val WEB_ABASTECE_RESGATE_VALOR = "0"
    const val WEB_ABASTECE_RESGATE_PRODUTO = "1"

    //Intent Extras
    const val EXTRA_SHOPPING_CART = "SHOPPING_CART"
    const val EXTRA_KITS_VARIAVEIS = "PRODUTOS_VARIAVEIS"
    const val EXTRA_TRANSACAO = "TRANSACAO"
    const val EXTRA_TRANSACAO_RESULT_CODE = "TRANSACAO_RESULT_CODE"
    const val EXTRA_ISUMOS = "INSUMOS"
    const val EXTRA_TOTAL_PAGAR = "TOTAL_PAGAR"
    const val EXTRA_DS_PRODUTO = "DS_PRODUTO"
    const val EXTRA_SCAN_RESULT = "SCAN_RESULT"
    const val EXTRA_FLUXO = "EXTRA_FLUXO"
    const val EXTRA_IS_SWIPE = "IS_SWIPE"
    const val EXTRA_CD_FUNCIONARIOS = "EXTRA_CD_FUNCIONARIOS"
    const val EXTRA_CD_BICO = "CD_BICO"
    const val EXTRA_ITEM_RESTAURANTE = "ITEM_RESTAURANTE"
    const val EXTRA_CLIENTE = "CLIENTE"
    const val EXTRA_MATR_FUN = "MATR_FUN"
    const val EXTRA_PRODUTOS = "PRODUTOS"
    const val EXTRA_ITENS = "ITENS"
    /**
     * Flow identifiers are string values carried in EXTRA_FLUXO-style extras.
     */
    const val FLUXO_PAGAR_MESA_RESTAURANTE = "FLUXO_RESTAURANTE"
    const val FLUXO_RESTAURAR_VENDA = "FLUXO_RESTAURAR_VENDA"
    const val FLUXO_RESGATAR_PRODUTO_ABASTECE = "FLUXO_RESGATAR_PRODUTO_ABASTECE"
    const val EXTRA_FORMA_PAGAMENTO_ESCOLHIDA = "FORMA_PAGAMENTO_ESCOLHIDA"
    const val EXTRA_MESA = "MESA"
    const val EXTRA_FORMA_PAGAMENTO = "FORMA_PAGAMENTO"
    const val EXTRA_TIPO_PAGAMENTO = "TIPO_PAGAMENTO"
    const val EXTRA_FORMA_SWIPE = "FORMA_PGTO_SWIPE"
    const val EXTRA_REQUEST_CODE = "REQUEST_CODE"
    const val EXTRA_VENDA = "VENDA"
    const val EXTRA_VENDER_PRODUTOS = "vender_produtos"
    const val MARKA_CPF_CNPJ_NAO_ENCONTRADO = "MARKA_CPF_CNPJ_NAO_ENCONTRADO"

    //REQUEST Codes

    const val REQUEST_CONFIG_ACTIVITY = 1
    const val RESULT_ADICIONAR_PRODUTO = 5
    const val REQUEST_FLUXO_FILTRO = 4
    const val REQUEST_FLUXO_RESTAURANTE = 9
    /**
     * 0xC is 12.
     */
    const val REQUEST_FLUXO_RESGATE_CASHBACK = 0xC
    const val REQUEST_FLUXO_QRCODE = 18
    const val FLUXO_FINALIZAR_ASSINATURA_OBRIGATORIA = 2
    const val REQUEST_ADICIONAR_PRODUTO = 5

    //Result Code
    const val MESA_FECHADA = 280
    const val CASHBACK_DESCONTO_REJEITADO = 281
    const val REQUEST_ADD_ITEM_RESTAURANTE = 17
    const val REQUEST_PONTUA_KMV= 25

    //kmv erros
    const val CLIENTE_SEM_LIMITE = "LIMITE_INSUFICIENTE"

    //REDE
    const val REDE_REFUND_REQUEST = 3

    /**
     * Exact text, including the space after "R$" and the comma decimal, matters for any equality
     * check.
     */
    const val TOTAL_VAZIO = "Total: R$ 0,00"
    //REQUEST Codes BARCODE CANCELLED
    const val REQUEST_BARCODE_CANCELLED = 16

    // FIDELIDADE TIPO CPF CNPJ
    const val FIDELIDADE_TIPO_CPF_CNPJ = 1


    const val TIPO_FILTRO_ABST = "TIPO_FILTRO"

    const val CANCELAR_TRANSACAO = "CANCELAR_TRANSACAO"
    const val PESQUISAR = 0
    const val ADICIONAR_EXTRAS = 1

    /**
     * String comparisons with == are case-sensitive, so "D2mini" and "D2_d" must be matched
     * exactly as written.
     */
    const val GETNET = "GETNET"
    const val ADMNISTRADORA_NAO_ENCONTRADA_ERROR = "ADMINISTRADORA_NAO_ENCONTRADA"
    const val BAD_REQUEST = "BAD_REQUEST"
    const val SITEF = "SITEF"
    const val PAGSEGURO = "PAGSEGURO"
    const val STONE = "STONE"
    const val SAFRAPAY = "SAFRAPAY"
    const val REDE = "REDE"
    const val D2MINI = "D2mini"
    const val BICO_MODEL = "BICO_MODEL"
    const val D2D = "D2_d"
    const val CIELO = "CIELO"

    /**
     * Labels contain spaces, for example "TEF CREDITO".
     */
    const val FORMA_PAGAMENTO_TEF_CREDITO = "TEF CREDITO"
    const val FORMA_PAGAMENTO_TEF_DEBITO = "TEF DEBITO"
    const val FORMA_PAGAMENTO_POSTO_AKI = "POSTO AKI"
    const val FORMA_PAGAMENTO_QR_CODE = "QR CODE"
    const val FORMA_PAGAMENTO_DEBITO = "DEBITO"
    const val FORMA_PAGAMENTO_CREDITO = "CREDITO"
    const val FORMA_PAGAMENTO_IPIRANGA = "IPIRANGA"
    const val FORMA_PAGAMENTO_DINHEIRO = "DINHEIRO"
    const val FORMA_PAGAMENTO_CASHBACK = "CASHBACK"

    const val LITROS = 4
    const val REAIS = 2
    const val CENTAVOS = 1
    const val MILILITROS = 3

    //Status Carrinho
    const val CARRINHO_QUITADO = "C"


    //Status Safra Pay
    const val STATUS_SAFRAPAY_IMPRESSAO_OK = 0x00
    const val STATUS_SAFRAPAY_SEMPAPEL = 0xF0
    const val STATUS_SAFRAPAY_IMPRIMINDO = 0xF7

    //Mensagem de Erro
    const val MESA_ENCERRADA = "MESA_ENCERRADA"

    /**
     * 0x18 is 24.
     */
    const val FLUXO_PRESET_BOMBA = 0x18

    //Request Codes
    const val REQUEST_FLUXO_PRODUTO = 0x03
    const val REQUEST_FLUXO_PAGAMENTO = 0x02
    const val REQUEST_FLUXO_BICOS = 0x06
    const val REQUEST_FLUXO_BARCODE = 15
    const val REQUEST_CLIENTE_ID = 0xB

    const val PLAYSTORE = "PLAYSTORE"

    // Fluxo de Operações
    const val FLUXO_OPERACOES_SANGRIA = 0x00
    const val FLUXO_OPERACOES_SUPRIMENTO = 0x01
    const val FLUXO_OPERACOES_RELATORIO_VENDAS = 0x02
    const val FLUXO_OPERACOES_RELATORIO_FECHAMENTO_DE_CAIXA = 0x03


    //Fluxo Imprimir Nota Promissória
    const val FLUXO_IMPRIMIR_PROMISSORIA = 0x01

    //Shared Preferences Extras
    const val IMP_PROMISSORIA = "IMPRIMIR_NOTA_PROMISSORIA"
    const val IMP_COMPROVANTE = "IMPRIMIR_COMPROVANTE_PAGAMENTO"
    const val IMP_COMPROVANTE_SANGRIA = "IMP_COMPROVANTE_SANGRIA"
    const val IMP_COMPROVANTE_SUPRIMENTO = "IMP_COMPROVANTE_SUPRIMENTO"
    const val RE_IMP_RECIBO_CARTAO = "RE-IMPRIMIR_RECIBO_CARTAO"

    //Mensagem de Pagsegurop
    const val PRAZO_DINHEIRO = 0x01
    const val ULTIMOS_DIGITOS_CARTAO = 0x04
    const val PRAZO_CARTAO = 0x0B
    const val PRAZO_CARTAO_STRING = "011"

    /**
     * Preset return codes 0, 1 and 2 mean OK, wait and error.
     */
    const val RET_PRESET_OK = 0x00
    const val RET_PRESET_WAIT = 0x01
    const val RET_PRESET_ERR = 0x02
    /**
     * These are Chars '0' and '1', not Booleans, so they compare only against characters.
     */
    const val FALSE = '0'
    const val TRUE = '1'


    //Extra markaPaymentState
    const val MARKA_ERRO = "MARKA_ERRO"
    const val MARKA_OK = "MARKA_OK"
    const val MARKA_CADASTRAR_CLIENTE = "MARKA_CADASTRAR_CLIENTE"

    //EXTRAS MARKA
    const val MARKA_RESPOSTA = "MARKA_RESPOSTA"
    const val MARKA_PROXIMA_PERGUNTA = "MARKA_PROXIMA_PERGUNTA"
    const val MARKA_RESULTADO = "MARKA_RESULTADO"
    const val MARKA_TAGS = "MARKA_TAGS"
    const val MARKA_MENSAGEM = "MARKA_MENSAGEM"

    /**
     * The IDs are kept as strings, so they are compared as text.
     */
    const val ID_PRAZO_POSTO_AKI = "6879872"
    const val ID_PRAZO_CASHBACK = "4657983"

    const val FUNCIONARIOS_SELECIONADOS = "funcionarios_selecionados"

    const val CADASTRO_ADMINISTRADORA = 23
    /**
     * A CPF has 11 digits.
     */
    const val TAMANHO_CPF = 11
    const val TAMANHO_DO_CNPJ = 15

    /**
     * Flow codes mix decimal and hex: FLUXO_STONE is 7, FLUXO_SAFRA_PAY is 8 and FLUXO_SITEF is
     * 10.
     */
    const val FLUXO_REDE = 20
    const val FLUXO_PAG_SEGURO = 22
    const val FLUXO_STONE = 0x07
    const val FLUXO_SAFRA_PAY = 0x08
    const val FLUXO_SITEF = 0x0A
    const val FLUXO_GET_NET = 10001
    const val REQUEST_FLUXO_PREMMIA_GETNET = 1001
    const val REQUEST_FLUXO_RESGATE_PRODUTO = 0xD

    /**
     * A raw triple-quoted string with no trimIndent, so the leading newline, blank lines and
     * trailing indentation before the closing quotes are all part of the value.
     */
    const val POLITICA_DE_PRIVACIDADE = """
Todas as suas informações pessoais recolhidas, serão usadas para tornar a sua experiência no nosso app o mais produtiva e agradável possível.

A garantia da confidencialidade dos dados pessoais dos utilizadores do nosso app é importante para a Exemplo Sistemas.

Todas as informações pessoais relativas a clientes diretos e indiretos que usem o WebPostoPDV serão tratadas em concordância com a Lei da Proteção de Dados Pessoais de 26 de outubro de 1998 (Lei n.º 67/98).

A informação pessoal recolhida pode incluir o seu nome, e-mail, número de telefone e/ou celular, morada, data de nascimento e/ou outros.

O uso do WebPostoPDV pressupõe a aceitação deste Acordo de privacidade.

A equipe do WebPostoPDV reserva-se ao direito de alterar este acordo sem aviso prévio.

Deste modo, recomendamos que consulte a nossa política de privacidade com regularidade de forma a estar sempre atualizado.
        """


    //Extras para Nota Promissória
    const val EXTRA_NOME_METODO = "NOME_METODO"


    /**
     * Lint restricts annotated parameters to the two lowercase operator names below.
     */
    @StringDef(OPERADORA_CIELO, OPERADORA_AUTTAR)
    @Retention(AnnotationRetention.SOURCE)
    annotation class Operadora

    //Bico Cielo Lio
    const val OPERADORA_CIELO = "cielo"
    const val OPERADORA_AUTTAR = "auttar"

    //Estados de Preset Manual
    const val PRESET_PENDENTE = "P"
    const val PRESET_REALIZADO = "R"
    const val PRESET_FALHA = "F"
    const val PRESET_NAO_LIBERADO = "N"
    const val PRESET_EXECUTANDO = "E"

    /**
     * precoAprovado is the string "0", not a number.
     */
    const val precoAprovado = "0"

}
